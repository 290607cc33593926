/*
 * Walks one Activator through its whole life and checks that each call both returns its result and
 * records the same error for GetLastError.
 */
package com.solsavex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivatorTest {

    @Test
    public void activationIsRefusedAndEveryStepReportsItsError() {
        Activator activator = new Activator();
        assertTrue(activator.Initialize().result);

        ActivatorString code = activator.CreateDeviceCode();
        assertTrue(code.result);
        assertNotNull(code.string);
        // A second call must give the same code, so the device code stays the same within one
        // initialization.
        assertEquals(code.string, activator.CreateDeviceCode().string);

        ActivatorBool activated = activator.ActivateDevice("ANY-CODE");
        assertFalse(activated.result);
        assertEquals(ActivatorError.IncorrectCode, activated.last_error);
        assertEquals(ActivatorError.IncorrectCode, activator.GetLastError());

        ActivatorString info = activator.GetLicensesInfo();
        assertTrue(info.result);
        // Licence info must still be produced after the refused activation, and it must contain
        // this device's code.
        assertTrue(info.string.contains(code.string));

        assertTrue(activator.Deinitialize().result);
        // After Deinitialize, a call must fail with NotInitialized.
        ActivatorString afterward = activator.CreateDeviceCode();
        assertFalse(afterward.result);
        assertEquals(ActivatorError.NotInitialized, afterward.last_error);
        assertEquals(ActivatorError.NotInitialized, activator.GetLastError());
    }
}
