// Stand-in (stubs/): the launcher's update server, for runs and tests of the cloud update.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * Stand-in for the launcher's update server (https://api.x.example/tv/, reached through Https).
 * GET /tv/update answers the update document of the release APK it is given: package, version
 * code and name, minimum SDK and the signing certificate's SHA-256 are read from the APK, and its
 * SHA-256 is computed from the file at each request. GET /tv/releases/NAME.apk sends the served
 * file (the release itself unless another file is given, as a mirror holding other bytes would).
 * forceUpdate and minSupportedVersionCode are the server's policy, given at the start.
 *
 * Start alone: java -cp target/test-classes stubs.UpdateServer [--force] [--min=N] release.apk
 * [served.apk] [proxyPort]
 */
public final class UpdateServer implements HttpHandler {
    public final File release;
    public final File served;
    public final boolean force;
    public final long minimum;

    public UpdateServer(File release, File served, boolean force, long minimum) {
        this.release = release;
        this.served = served;
        this.force = force;
        this.minimum = minimum;
    }

    /** What an APK says about itself: its binary manifest and its (JAR) signature. */
    public static final class Release {
        public String packageName;
        public long versionCode;
        public String versionName;
        public int minSdk;
        /** DER bytes of the first signer's certificate, or null when unsigned. */
        public byte[] certificate;
    }

    public static Release read(File apk) throws Exception {
        Release result = new Release();
        byte[] manifest;
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
            manifest = in.readAllBytes();
        }
        ByteBuffer data = ByteBuffer.wrap(manifest).order(ByteOrder.LITTLE_ENDIAN);
        List<String> strings = new ArrayList<>();
        // Chunks of the compiled XML: the string pool (1), then elements (0x102) with 20-byte attributes.
        for (int at = data.getShort(2); at < manifest.length; at += data.getInt(at + 4)) {
            int type = data.getShort(at) & 0xffff;
            if (type == 0x0001) strings = strings(data, at);
            if (type != 0x0102) continue;
            int first = at + (data.getShort(at + 2) & 0xffff) + (data.getShort(at + 24) & 0xffff);
            for (int i = 0; i < (data.getShort(at + 28) & 0xffff); i++) {
                int attribute = first + i * (data.getShort(at + 26) & 0xffff);
                String name = strings.get(data.getInt(attribute + 4));
                int raw = data.getInt(attribute + 8);
                int value = data.getInt(attribute + 16);
                switch (name) {
                    case "package" -> result.packageName = strings.get(raw);
                    case "versionCode" -> result.versionCode = value;
                    case "versionName" -> result.versionName = raw >= 0 ? strings.get(raw) : null;
                    case "minSdkVersion" -> result.minSdk = value;
                    default -> { }
                }
            }
        }
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signers of an entry are known once it has been read through.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers != null) {
                    result.certificate = signers[0].getSignerCertPath().getCertificates().get(0).getEncoded();
                    break;
                }
            }
        }
        return result;
    }

    private static List<String> strings(ByteBuffer data, int chunk) {
        int count = data.getInt(chunk + 8);
        boolean utf8 = (data.getInt(chunk + 16) & 0x100) != 0;
        int start = chunk + data.getInt(chunk + 20);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int at = start + data.getInt(chunk + 28 + i * 4);
            if (utf8) {
                at += (data.get(at) & 0x80) != 0 ? 2 : 1; // length in characters
                int length = data.get(at) & 0xff;
                if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (data.get(++at) & 0xff);
                out.add(new String(data.array(), at + 1, length, StandardCharsets.UTF_8));
            } else {
                int length = data.getShort(at) & 0xffff;
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7fff) << 16) | (data.getShort(at + 2) & 0xffff);
                    at += 2;
                }
                out.add(new String(data.array(), at + 2, length * 2, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** The update document, as TvCloud.json reads it. */
    public String document() throws Exception {
        Release info = read(release);
        StringBuilder json = new StringBuilder("{")
                .append("\"versionCode\":").append(info.versionCode)
                .append(",\"minSupportedVersionCode\":").append(minimum)
                .append(",\"forceUpdate\":").append(force)
                .append(",\"packageName\":\"").append(info.packageName).append('"')
                .append(",\"url\":\"https://api.x.example/tv/releases/").append(release.getName()).append('"')
                .append(",\"sha256\":\"").append(sha256(Files.readAllBytes(release.toPath()))).append('"');
        if (info.versionName != null) json.append(",\"versionName\":\"").append(info.versionName).append('"');
        if (info.minSdk > 0) json.append(",\"minSdk\":").append(info.minSdk);
        if (info.certificate != null) json.append(",\"signingCertificateSha256\":\"").append(sha256(info.certificate)).append('"');
        return json.append('}').toString();
    }

    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body;
            String type;
            if (path.equals("/tv/update")) {
                body = document().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/tv/releases/" + release.getName())) {
                body = Files.readAllBytes(served.toPath());
                type = "application/vnd.android.package-archive";
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Https.send(exchange, type, body);
        } catch (Exception e) {
            // An unreadable release is a server error.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        boolean force = false;
        long minimum = 0;
        List<String> files = new ArrayList<>();
        int port = 0;
        for (String arg : args) {
            if (arg.equals("--force")) force = true;
            else if (arg.startsWith("--min=")) minimum = Long.parseLong(arg.substring(6));
            else if (arg.matches("\\d+")) port = Integer.parseInt(arg);
            else files.add(arg);
        }
        File release = new File(files.get(0));
        UpdateServer server = new UpdateServer(release, files.size() > 1 ? new File(files.get(1)) : release, force, minimum);
        Https https = new Https(port).route("/tv/", server);
        System.out.println("update server: https proxy 127.0.0.1:" + https.proxy.getLocalPort());
        System.out.println(server.document());
    }
}
