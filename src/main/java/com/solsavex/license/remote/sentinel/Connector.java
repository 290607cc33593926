/*
 * Base for the HTTP clients that talk to the license server. Subclasses set the server URL and
 * supply url(). They open connections through createConnection and store the response body with
 * setXml, which callers read back with getXml. The server URL must be set before isHttps or
 * createConnection runs.
 */
package com.solsavex.license.remote.sentinel;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class Connector {

    public static final String VERSION = "application/vnd.ems.v12";

    private String serverUrl;
    private String xml;

    protected abstract URL url() throws MalformedURLException;

    protected HttpURLConnection createConnection() throws IOException {
        if (isHttps()) {
            // The default hostname verification stays in effect
            return (HttpsURLConnection) url().openConnection();
        } else {
            return (HttpURLConnection) url().openConnection();
        }
    }

    protected boolean isHttps() {
        // The scheme check ignores case; a null server URL throws NullPointerException here.
        return serverUrl.toLowerCase().startsWith("https://");
    }

    protected String readStringFrom(BufferedReader r) throws IOException {
        StringBuilder builder = new StringBuilder();
        String str;
        // readLine strips the line terminators and each line gets a newline back, so any non-empty
        // result ends with a newline.
        while ((str = r.readLine()) != null) {
            builder.append(str);
            builder.append('\n');
        }
        return builder.toString();
    }

    public String getXml() {
        return xml;
    }

    protected void setXml(String xml) {
        this.xml = xml;
    }

    public String getServerUrl() {
        return serverUrl;
    }
    protected void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
