// Stand-in for the outside web hosts the app calls by HTTPS (https://<name>.example): a local proxy
// (settings https.proxyHost / https.proxyPort) tunnels each CONNECT to one local HTTPS server, whose
// key (a self-signed certificate for those names) is the JVM's trust store (javax.net.ssl.trustStore).
package example;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OutsideHosts {

    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private OutsideHosts() {
    }

    /** Answers the host (e.g. "reports.example") with the handler from now on; starts the proxy and the server once. */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        hosts.put(host, handler);
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            HttpHandler target = hosts.get(String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""));
            if (target == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                target.handle(exchange);
            }
        });
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** "CONNECT host:port": a served host gets a tunnel to the HTTPS server, any other a 502. */
    private static void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1).split("[ \r\n]");
            OutputStream out = client.getOutputStream();
            if (!request[0].equals("CONNECT") || !hosts.containsKey(request[1].replaceFirst(":\\d+$", ""))) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket local = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> pipe(local, client));
            pipe(client, local);
        } catch (IOException e) {
            System.err.println("outside hosts: " + e);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "outside-hosts");
        thread.setDaemon(true);
        thread.start();
    }
}
