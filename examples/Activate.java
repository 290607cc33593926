/*
 * Runs the whole activation against a licence server named on the command line. It initializes an
 * Activator, creates this device's code, and asks the server at args[0] for an activation code for
 * product key args[1] and that device code. It then activates with that code, prints the licence
 * info and deinitializes. Every Activator call is printed with its result and last_error, and the
 * run goes on after a failed step, so one run shows where the chain broke.
 */
import com.solsavex.license.Activator;
import com.solsavex.license.ActivatorBool;
import com.solsavex.license.ActivatorString;
import com.solsavex.license.remote.LicenseServer;

/**
 * Activates this device end to end: device code, activation code from the licence server,
 * activation, licence info.
 */
public class Activate {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: java -Djava.library.path=target -cp target/classes examples/Activate.java"
                    + " LICENSE-SERVER-URL PRODUCT-KEY");
            return;
        }
        Activator activator = new Activator();
        print("Initialize", activator.Initialize());
        ActivatorString deviceCode = activator.CreateDeviceCode();
        print("CreateDeviceCode", deviceCode);

        String activateCode = null;
        // A RuntimeException from the server leaves activateCode null. That skips ActivateDevice
        // below, while the licence info and Deinitialize still run.
        try {
            activateCode = new LicenseServer(args[0]).getActivateCode(args[1], deviceCode.string);
            System.out.println("getActivateCode: " + activateCode);
        } catch (RuntimeException e) {
            System.out.println("getActivateCode: the server answered " + e.getMessage());
        }
        if (activateCode != null) {
            print("ActivateDevice", activator.ActivateDevice(activateCode));
            System.out.println("GetLastError: " + activator.GetLastError());
        } else {
            System.out.println("ActivateDevice: skipped, no activation code");
        }

        print("GetLicensesInfo", activator.GetLicensesInfo());
        print("Deinitialize", activator.Deinitialize());
    }

    private static void print(String step, ActivatorBool value) {
        System.out.println(step + ": result=" + value.result + ", last_error=" + value.last_error);
    }

    private static void print(String step, ActivatorString value) {
        System.out.println(step + ": result=" + value.result + ", last_error=" + value.last_error
                + ", string=" + value.string);
    }
}
