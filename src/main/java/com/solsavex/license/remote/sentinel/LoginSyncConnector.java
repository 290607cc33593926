/*
 * Runs the inherited customerLogin on its own thread and waits for it, so the caller gets either
 * the stored login XML or the IOException. The worker wraps the IOException in a RuntimeException.
 * The uncaught-exception handler unwraps its cause into the volatile field e, which is rethrown
 * after join.
 */
package com.solsavex.license.remote.sentinel;

import java.io.IOException;

public class LoginSyncConnector extends LoginConnector {

    private volatile IOException e;

    public LoginSyncConnector(String serverUrl, String productKey) {
        super(serverUrl, productKey);
    }

    @Override
    public void customerLogin() throws IOException {
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoginSyncConnector.super.customerLogin();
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
                        LoginSyncConnector.this.e = (IOException) e.getCause();
                    }
                }
        );
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The handler runs inside the worker before it ends, so after join e is already set
        // whenever the login failed.
        if (e != null) {
            throw e;
        }
    }
}
