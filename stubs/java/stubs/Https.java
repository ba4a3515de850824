// Stand-in (stubs/): the shared https front (local server and CONNECT proxy) of the outside servers' stand-ins.
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in network front for the outside https servers the app calls (update server, wallpaper
 * server, aerial video host). The app's addresses stay as they are: a client reaches this machine
 * through the JVM's proxy setting (https.proxyHost=127.0.0.1, https.proxyPort=PORT), which this
 * front answers with CONNECT tunnels into a local https server. Its certificate
 * (target/stub-tls.p12, made by the build with keytool) names the app's hosts; the tests trust it
 * through javax.net.ssl.trustStore.
 */
public final class Https implements Closeable {
    public static final String STORE = System.getProperty("stub.tls", "target/stub-tls.p12");
    public static final char[] PASSWORD = "stubpass".toCharArray();

    public final HttpsServer server;
    public final ServerSocket proxy;

    /** Starts the https server on a free port and the CONNECT front on proxyPort (0: any). */
    public Https(int proxyPort) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(local, 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
        proxy = new ServerSocket(proxyPort, 16, local);
        Thread front = new Thread(this::accept, "stub-https-front");
        front.setDaemon(true);
        front.start();
    }

    public Https route(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /** Answers 200 with this body and Content-Type. */
    public static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Points this JVM's https connections at the front. */
    public Https useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return this;
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "stub-https-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, s));
            up.setDaemon(true);
            up.start();
            pipe(s.getInputStream(), c);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = from.read(buffer)) > 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (Exception ignored) {
            // One side closed.
        }
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            proxy.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }
}
