/*
 * Stand-in for the EMS licence web server, which can't be had here. Written from this project's
 * callers in com.solsavex.license.remote.sentinel (their URLs, headers, form field and XML
 * element names). As a stand-in for a licence server it always refuses: it never sends an
 * activationString.
 * Runs as: java stubs/ems/EmsServer.java 8080
 */
package ems;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EmsServer {

    private static final String LOGIN = "/ems/v21/ws/loginByProductKey.ws";
    private static final Pattern ACTIVATION = Pattern.compile("/ems/v21/ws/productKey/([^/]+)/activation\\.ws");

    /**
     * Starts on the loopback address; port 0 takes any free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // sessionId -> the product key it was issued for
        final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, sessions);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EMS stand-in: new LicenseServer(\"http://localhost:" + server.getAddress().getPort() + "\")");
    }

    private static void answer(HttpExchange exchange, Map<String, String> sessions) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher activation = ACTIVATION.matcher(path);
        if (!path.equals(LOGIN) && !activation.matches()) {
            send(exchange, 404, error("No service at " + path));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("Method " + exchange.getRequestMethod() + " not allowed"));
            return;
        }
        String body = read(exchange.getRequestBody());
        if (path.equals(LOGIN)) {
            String productKey = formField(body, "productKey");
            if (productKey == null || productKey.isEmpty()) {
                send(exchange, 400, error("productKey is required"));
                return;
            }
            // Any non-empty product key is given a session here, while the real Sentinel EMS login
            // rejects a key it does not know.
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, productKey);
            send(exchange, 200, "<emsResponse><sessionId>" + sessionId + "</sessionId>"
                    + "<regRequired>0</regRequired><redirectToUserReg>false</redirectToUserReg></emsResponse>\n");
            return;
        }
        String productKey = activation.group(1);
        if (!productKey.equals(sessions.get(sessionCookie(exchange)))) {
            send(exchange, 401, error("No session for product key " + productKey));
        } else if (!hasC2V(body)) {
            send(exchange, 400, error("The activation must carry a C2V attribute value"));
        } else {
            send(exchange, 403, error("The activation for product key " + productKey + " is refused"));
        }
    }

    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    if (cookie.trim().startsWith("JSESSIONID=")) {
                        return cookie.trim().substring("JSESSIONID=".length());
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the body is an activation with an activationAttribute named C2V that has a value.
     */
    private static boolean hasC2V(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
            if (!"activation".equals(doc.getDocumentElement().getTagName())) {
                return false;
            }
            NodeList attributes = doc.getElementsByTagName("activationAttribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element attribute = (Element) attributes.item(i);
                if ("C2V".equals(text(attribute, "attributeName")) && !text(attribute, "attributeValue").isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private static String error(String message) {
        return "<error><message>" + message + "</message></error>\n";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
