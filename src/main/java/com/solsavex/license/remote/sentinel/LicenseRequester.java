/*
 * Posts a device's C2V content to the activation endpoint for one product key and stores the
 * returned XML for getXml. The request reuses a login session by sending its id as the JSESSIONID
 * cookie, so a session id from an earlier customerLogin is needed. Any failure is rethrown as an
 * IOException whose message also carries the server's error body when one is available.
 */
package com.solsavex.license.remote.sentinel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LicenseRequester extends Connector {

    /**
     * The {} placeholder is replaced with the product key, so key ABC gives serverUrl +
     * "/ems/v21/ws/productKey/ABC/activation.ws".
     */
    private static final String ACTIVATION_URL = "ems/v21/ws/productKey/{}/activation.ws";
    private String sessionId;
    private String productKey;
    private String c2v;

    public LicenseRequester(String serverUrl, String sessionId, String productKey, String c2v) {
        setServerUrl(serverUrl);
        this.sessionId = sessionId;
        this.productKey = productKey;
        this.c2v = c2v;
    }

    @Override
    protected URL url() throws MalformedURLException {
        StringBuilder builder = new StringBuilder();
        builder.append(getServerUrl());
        builder.append('/');
        String uri = ACTIVATION_URL.replace("{}", productKey);
        builder.append(uri);
        return new URL(builder.toString());
    }

    public void requestLicense() throws IOException {
        HttpURLConnection connection = null;
        OutputStream os = null;
        BufferedReader r = null;
        BufferedReader er = null;
        try {
            connection = createConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", VERSION);
            // The session id is the sessionId value that LoginSession parsed from the login
            // response.
            connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
            connection.setRequestProperty("Content-type", "application/xml");
            os = connection.getOutputStream();

            os.write(licenseRequestXml().getBytes());
            os.flush();

            // getInputStream already throws for 4xx and 5xx statuses, so the else branch below
            // only sees other non-200 codes such as 201.
            r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String licenseResultXml = readStringFrom(r);
                // An HTML page in place of license XML counts as a failure, so it never reaches
                // setXml.
                if (licenseResultXml.contains("<html>")) throw new IOException("Wrong XML: " + licenseResultXml);
                setXml(licenseResultXml);
            } else {
                throw new IOException("server returned error code " + connection.getResponseCode());
            }
        } catch (IOException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Error getting license: ");
            builder.append(e.getMessage());
            builder.append('\n');
            // connection is null only when createConnection failed. getErrorStream returns the
            // server's error body, or null when there is none.
            if (connection != null) {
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
            if (os != null) {
                os.close();
            }
            if (r != null) {
                r.close();
            }
            if (er != null) {
                er.close();
            }
        }
    }

    /**
     * The C2V text goes into a CDATA section without escaping, so it must not contain the sequence
     * ]]>.
     */
    private String licenseRequestXml() {
        return
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +

                "<activation xsi:noNamespaceSchemaLocation=\"License.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                "<activationInput>\n" +
                "<activationAttribute>\n" +
                "<attributeValue>\n" +
                "<![CDATA[" + c2v + "]]> \n" +
                "</attributeValue>\n" +
                "<attributeName>C2V</attributeName> \n " +
                "</activationAttribute>\n" +
                "<comments></comments> \n" +
                "</activationInput>\n" +
                "</activation>\n";
    }
}
