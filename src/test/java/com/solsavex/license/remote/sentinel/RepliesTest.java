/*
 * Parses canned XML replies directly with LicenseV2C and LoginSession, to fix which
 * activationString is taken and to check that replies with a DOCTYPE are refused.
 */
package com.solsavex.license.remote.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class RepliesTest {

    /**
     * Declares an internal entity x, so a parser that allowed DTDs would expand &x; into the
     * element text; both constructors must throw instead.
     */
    private static final String DOCTYPE = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x \"y\">]>";

    @Test
    public void theFirstActivationStringIsKeptAndNoneGivesNull() throws Exception {
        assertEquals("A", new LicenseV2C(
                "<r><activationString>A</activationString><activationString>B</activationString></r>")
                .getActivationString());
        // With no activationString element the result is null, not an empty string.
        assertNull(new LicenseV2C("<r><other>A</other></r>").getActivationString());
    }

    @Test
    public void repliesWithADoctypeAreRefused() {
        assertThrows(Exception.class, new ThrowingRunnable() {
            @Override
            public void run() throws Exception {
                new LoginSession(DOCTYPE + "<r><sessionId>&x;</sessionId></r>");
            }
        });
        assertThrows(Exception.class, new ThrowingRunnable() {
            @Override
            public void run() throws Exception {
                new LicenseV2C(DOCTYPE + "<r><activationString>&x;</activationString></r>");
            }
        });
    }
}
