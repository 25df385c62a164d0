/*
 * Stand-in for the app server, which can't be reached here: a small working replacement on the
 * JDK's HTTP server. It takes the push registrations (POST /Notification.asmx/registerdevice) and
 * the tracking service's location posts (POST /Handlers/GpsInformation.ashx), keeps them, and
 * lists what it kept on GET of either path. Requests may come as a proxy (absolute URL in the
 * request line) or directly. With a second port it also takes the same paths over https, as an
 * https proxy (see startTls).
 *   java stubs/server/appserver/AppServer.java 8099 8443
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppServer {

    public static final String REGISTER_PATH = "/Notification.asmx/registerdevice";
    public static final String LOCATION_PATH = "/Handlers/GpsInformation.ashx";

    public final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());

    /** After startTls: trusts its server's certificate, for the clients' https connections. */
    public SSLContext tls;

    public HttpServer start(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    private HttpServer serve(HttpServer server) {
        server.createContext(REGISTER_PATH, exchange -> handle(exchange, "device", devices,
                new String[] {"userid", "pushkey", "deviceid", "applicationid"}));
        server.createContext(LOCATION_PATH, exchange -> handle(exchange, "location", locations,
                new String[] {"latitude", "longitude"}));
        server.start();
        return server;
    }

    /**
     * The same paths over https, for clients that take the returned socket as their https proxy:
     * each CONNECT is joined to an HttpsServer whose key, issued to host, is kept in keystore
     * (made by the JDK's keytool when missing, password "appserver").
     */
    public ServerSocket startTls(int port, File keystore, String host) throws Exception {
        String password = "appserver";
        if (!keystore.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keystore.getPath(), "-storepass", password, "-alias", "appserver",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host)
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        int target = serve(https).getAddress().getPort();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, target)).start();
                }
            } catch (IOException closed) {
                https.stop(0);
            }
        }).start();
        return proxy;
    }

    /** Answers the CONNECT request, then copies bytes both ways between client and port. */
    private static void tunnel(Socket client, int port) {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port); client) {
            InputStream in = client.getInputStream();
            // The request's head ends with an empty line.
            for (int seen = 0; seen < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                seen = b == "\r\n\r\n".charAt(seen) ? seen + 1 : b == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException closed) {
                    // the other direction ends the tunnel
                }
            }).start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
            // the tunnel ends with either side
        }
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

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        AppServer server = new AppServer();
        server.start(port);
        System.out.println("App server stand-in on http://127.0.0.1:" + port + REGISTER_PATH + " and " + LOCATION_PATH);
        if (args.length > 1) {
            // The app's registration host (GCMUtil.APP_SERVER_URL).
            server.startTls(Integer.parseInt(args[1]), new File("appserver.p12"), "notify.example");
            System.out.println("https proxy on 127.0.0.1:" + args[1] + ", trusting appserver.p12");
        }
    }
}
