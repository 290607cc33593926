/*
 * Logs in to the license server with a product key by posting it as a form field to the
 * product-key login endpoint, then stores the response XML for getXml, which LoginSession parses
 * for the session id. Any failure is rethrown as one IOException whose message carries the HTTP
 * status and, when present, the server's error body.
 */
package com.solsavex.license.remote.sentinel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoginConnector extends Connector {

    private final static String PK_LOGIN_URL = "ems/v21/ws/loginByProductKey.ws";
    private String productKey;

    public LoginConnector(String serverUrl, String productKey) {
        setServerUrl(serverUrl);
        this.productKey = productKey;
    }

    protected URL url() throws MalformedURLException {
        StringBuilder builder = new StringBuilder();
        builder.append(getServerUrl());
        builder.append('/');
        builder.append(PK_LOGIN_URL);
        return new URL(builder.toString());
    }

    public void customerLogin() throws IOException {
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        BufferedReader r = null;
        BufferedReader er = null;
        try {
            connection = createConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", VERSION);
            connection.connect();
            dos = new DataOutputStream(connection.getOutputStream());
            // The body is the single form pair productKey=<key>, and writeBytes writes one byte
            // per char.
            dos.writeBytes("productKey=" + productKey);
            dos.flush();
            // getInputStream throws for 4xx and 5xx statuses, which sends control to the catch
            // block below.
            r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String loginResultXml = readStringFrom(r);
            // An HTML reply is a page rather than login XML, so it is treated as a failure.
            if (loginResultXml.contains("<html>")) throw new IOException("Wrong XML: " + loginResultXml);
            setXml(loginResultXml);
        } catch (IOException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Error customerLogin: ");
            builder.append(e.getMessage());
            builder.append('\n');
            if (connection != null) {
                int responseCode = connection.getResponseCode();
                builder.append("customerLogin returned http code = ").append(responseCode).append('\n');
                // A 405 reply gets a hint that the URL does not point at the license service, and
                // no error body is read.
                if (responseCode == HttpURLConnection.HTTP_BAD_METHOD) {
                    builder.append("Sentinel EMS is not available for the specified URL").append('\n');
                    throw new IOException(builder.toString(), e);
                }

                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    er = new BufferedReader(new InputStreamReader(errorStream));
                    builder.append(readStringFrom(er));
                }
            }
            throw new IOException(builder.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (dos != null) {
                dos.close();
            }
            if (r != null) {
                r.close();
            }
            if (er != null) {
                er.close();
            }
        }
    }
}
