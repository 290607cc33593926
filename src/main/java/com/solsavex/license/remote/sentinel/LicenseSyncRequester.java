/*
 * Runs the inherited license request on a separate thread and blocks until that thread ends,
 * passing any IOException back to the caller. The worker wraps the exception in a
 * RuntimeException. The thread's uncaught-exception handler then unwraps it into the volatile
 * field e, and after join the calling thread rethrows it.
 */
package com.solsavex.license.remote.sentinel;

import java.io.IOException;

public class LicenseSyncRequester extends LicenseRequester {

    private volatile IOException e;

    public LicenseSyncRequester(String serverUrl, String sessionId, String productKey, String c2v) {
        super(serverUrl, sessionId, productKey, c2v);
    }

    @Override
    public void requestLicense() throws IOException {
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LicenseSyncRequester.super.requestLicense();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
        );
        thread.setUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LicenseSyncRequester.this.e = (IOException) e.getCause();
                    }
                }
        );
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The handler runs inside the worker before it terminates, so after join a failure is
        // already visible in e.
        if (e != null) {
            throw e;
        }
    }
}
