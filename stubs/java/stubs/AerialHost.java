// Stand-in (stubs/): the aerial video host, for runs and tests of the aerial screensaver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the aerial video host (https://sylvan.apple.com/aerials/...): serves the film files
 * it is given, each under /aerials/ and its file name, as AerialCache expects: 200 with
 * Content-Length and a strong ETag (a digest of the bytes), 206 with Content-Range for
 * "Range: bytes=N-" when If-Range is absent or names the current ETag, the whole file when
 * If-Range names another, 416 for a start at or past the end, 404 for other paths. Mounted on the
 * shared front Https.
 *
 *     java -cp target/test-classes stubs.AerialHost PROXYPORT coastline.mov mountains.mov
 */
public final class AerialHost implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    public final Map<String, File> films = new LinkedHashMap<>();

    public AerialHost(File... files) {
        for (File file : files) films.put("/aerials/" + file.getName(), file);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = films.get(exchange.getRequestURI().getPath());
            if (file == null || !file.isFile()) {
                reply(exchange, 404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            String etag = etag(bytes);
            long length = bytes.length, start = 0, end = length - 1;
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            // A range is honoured only for the representation the client already holds part of.
            boolean partial = m != null && m.matches() && (ifRange == null || ifRange.equals(etag));
            if (partial) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    reply(exchange, 416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            System.out.println("aerial-host " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (range == null ? "" : " " + range) + " -> " + (partial ? 206 : 200) + " " + count + " bytes");
            exchange.sendResponseHeaders(partial ? 206 : 200, count);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, (int) start, (int) count);
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, long length) throws IOException {
        exchange.sendResponseHeaders(code, length);
    }

    static String etag(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder tag = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) tag.append(String.format("%02x", digest[i] & 0xff));
            return tag.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the host on the front's CONNECT port (0: any) and prints that port. */
    public static void main(String[] args) throws Exception {
        File[] files = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) files[i - 1] = new File(args[i]);
        Https front = new Https(Integer.parseInt(args[0])).route("/aerials/", new AerialHost(files));
        System.out.println("aerial host: https proxy 127.0.0.1:" + front.proxy.getLocalPort()
                + " (run the app's JVM with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + front.proxy.getLocalPort() + ")");
        Thread.currentThread().join();
    }
}
