/*
 * Drives LicenseServer.getActivateCode against a local EmsServer and against hand-made endpoints.
 * Each kind of failure must surface as a RuntimeException whose message names the failing step and
 * the server's answer. A fresh server on a free port is started before every test and stopped
 * after it, so contexts added in one test never reach the next.
 */
package com.solsavex.license.remote;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ems.EmsServer;

public class LicenseServerTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = EmsServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Expects getActivateCode to throw for this URL and key with a fixed device string, and
     * returns the exception message for the caller's checks.
     */
    private String failure(String url, String productKey) {
        final LicenseServer licenseServer = new LicenseServer(url);
        final String key = productKey;
        return assertThrows(RuntimeException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                licenseServer.getActivateCode(key, "<hasp_info>device</hasp_info>");
            }
        }).getMessage();
    }

    @Test
    public void theServerRefusesTheActivationAfterLogin() {
        // EmsServer answers 401 without the session cookie and 400 without a C2V value. A 403 here
        // therefore shows that the login worked and that the activation carried both.
        String message = failure(url(), "KEY-1");
        assertTrue(message, message.contains("Error getting license"));
        assertTrue(message, message.contains("403"));
        assertTrue(message, message.contains("The activation for product key KEY-1 is refused"));
    }

    @Test
    public void anEmptyProductKeyFailsAtLogin() {
        String message = failure(url(), "");
        assertTrue(message, message.contains("customerLogin returned http code = 400"));
        assertTrue(message, message.contains("productKey is required"));
    }

    @Test
    public void aUrlWithoutTheServiceOrWithAnHtmlPageFails() {
        // HttpServer picks a context by path prefix. Every service path under /not-ems gets this
        // 405 with no body, and every path under /html gets a 200 page that is not XML.
        server.createContext("/not-ems", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
            }
        });
        server.createContext("/html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Welcome</body></html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                OutputStream os = exchange.getResponseBody();
                os.write(page);
                os.close();
            }
        });
        String message = failure(url() + "/not-ems", "KEY-1");
        assertTrue(message, message.contains("Sentinel EMS is not available for the specified URL"));
        message = failure(url() + "/html", "KEY-1");
        assertTrue(message, message.contains("Wrong XML"));
    }
}
