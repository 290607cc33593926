/*
 * Loads the native LicenseActivatorJava library when the class initializes and declares the native
 * methods it provides; a load failure is only printed, so class initialization still completes.
 */
package com.solsavex.license;

public class Activator {

    static {
        try {
            System.loadLibrary("LicenseActivatorJava");
        } catch(UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private long object = 0;

    public native ActivatorBool Initialize();
    public native ActivatorBool Deinitialize();
    public native ActivatorString CreateDeviceCode();
    public native ActivatorBool ActivateDevice(String license);
    public native ActivatorString GetLicensesInfo();
    public native ActivatorError GetLastError();
}
