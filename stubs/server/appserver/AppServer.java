/*
 * Stand-in for the app server, which can't be reached here: a small working replacement on the
 * JDK's HTTP server. It takes the push registrations (POST /Notification.asmx/registerdevice) and
 * the tracking service's location posts (POST /Handlers/GpsInformation.ashx), keeps them, and
 * lists what it kept on GET of either path. Requests may come as a proxy (absolute URL in the
 * request line) or directly.
 *   java stubs/server/appserver/AppServer.java 8099
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppServer {

    public static final String REGISTER_PATH = "/Notification.asmx/registerdevice";
    public static final String LOCATION_PATH = "/Handlers/GpsInformation.ashx";

    public final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(REGISTER_PATH, exchange -> handle(exchange, "device", devices,
                new String[] {"userid", "pushkey", "deviceid", "applicationid"}));
        server.createContext(LOCATION_PATH, exchange -> handle(exchange, "location", locations,
                new String[] {"latitude", "longitude"}));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, String element, List<Map<String, String>> kept,
            String[] required) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> fields = parse(exchange.getRequestBody().readAllBytes(), element);
            boolean complete = fields != null;
            for (int i = 0; complete && i < required.length; i++) {
                complete = !fields.getOrDefault(required[i], "").isEmpty();
            }
            if (complete) {
                kept.add(fields);
            }
            answer = "<gbz><" + element + "><status>" + (complete ? "success" : "failed")
                    + "</status></" + element + "></gbz>";
        } else {
            StringBuilder list = new StringBuilder("<gbz>");
            synchronized (kept) {
                for (Map<String, String> fields : kept) {
                    list.append('<').append(element).append('>');
                    fields.forEach((k, v) -> list.append('<').append(k).append('>').append(escape(v))
                            .append("</").append(k).append('>'));
                    list.append("</").append(element).append('>');
                }
            }
            answer = list.append("</gbz>").toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The child elements of the first <element> under <gbz>, or null when the XML is unusable. */
    private static Map<String, String> parse(byte[] xml, String element) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            NodeList found = root.getElementsByTagName(element);
            if (!"gbz".equals(root.getTagName()) || found.getLength() == 0) {
                return null;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (Node child = found.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    fields.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        new AppServer().start(port);
        System.out.println("App server stand-in on http://127.0.0.1:" + port + REGISTER_PATH + " and " + LOCATION_PATH);
    }
}
