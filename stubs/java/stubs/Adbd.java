// Stand-in (stubs/): the TV's own adb daemon, for runs and tests of the child lock's local ADB setup.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TV's own adb daemon (adbd) on its network debugging port. It speaks adb's TCP
 * transport on loopback (CNXN, AUTH with a token to sign, then the offered RSA public key, which
 * it accepts as the user tapping "Allow" on the TV; OPEN "shell:", OKAY, WRTE, CLSE) and runs
 * each shell command with /bin/sh, where "settings get|put|delete secure KEY [VALUE]" works on a
 * small store of its own (one file per key in a temporary directory). It starts with
 * accessibility_enabled=0 and no enabled_accessibility_services.
 *
 * <p>Start alone: java -cp target/test-classes stubs.Adbd PORT
 */
public final class Adbd implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};
    /** "settings" as a shell function over the store directory, put before every command. */
    static final String SETTINGS = "settings() {\n"
            + "  [ \"$2\" = secure ] || { echo \"Invalid namespace: $2\" >&2; return 1; }\n"
            + "  case \"$1\" in\n"
            + "    get) if [ -f \"$STORE/$3\" ]; then cat \"$STORE/$3\"; echo; else echo null; fi ;;\n"
            + "    put) printf '%s' \"$4\" > \"$STORE/$3\" ;;\n"
            + "    delete) rm -f \"$STORE/$3\" ;;\n"
            + "    *) echo \"Invalid command: $1\" >&2; return 1 ;;\n"
            + "  esac\n"
            + "}\n";

    private final ServerSocket server;
    private final Path store;
    private final List<PublicKey> allowed = new CopyOnWriteArrayList<>();

    public Adbd(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        store = Files.createTempDirectory("adbd-settings");
        Files.writeString(store.resolve("accessibility_enabled"), "0");
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "adbd-client").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A secure setting as "settings get" prints it: the value, or "null" when unset. */
    public String setting(String key) {
        try {
            Path file = store.resolve(key);
            return Files.exists(file) ? Files.readString(file) : "null";
        } catch (IOException error) {
            return "null";
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        try (var files = Files.list(store)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.deleteIfExists(file);
        }
        Files.deleteIfExists(store);
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (read(in)[0] != CNXN) return;
            if (!authenticate(in, out)) return;
            send(out, CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=stub;features=\0".getBytes(StandardCharsets.UTF_8));
            int nextId = 1;
            while (true) {
                Object[] message = readMessage(in);
                int[] header = (int[]) message[0];
                if (header[0] != OPEN) continue; // OKAY and CLSE of finished streams
                String service = new String((byte[]) message[1], StandardCharsets.UTF_8).replace("\0", "");
                if (!service.startsWith("shell:")) {
                    send(out, CLSE, 0, header[1], new byte[0]);
                    continue;
                }
                int localId = nextId++;
                send(out, OKAY, localId, header[1], new byte[0]);
                byte[] output = run(service.substring("shell:".length()));
                if (output.length > 0) {
                    send(out, WRTE, localId, header[1], output);
                    if (read(in)[0] != OKAY) return;
                }
                send(out, CLSE, localId, header[1], new byte[0]);
            }
        } catch (IOException | GeneralSecurityException | InterruptedException gone) {
            // The client went away or broke the protocol: the connection ends.
        }
    }

    /** Token signed by a known key, or a public key offered (and allowed); else refused. */
    private boolean authenticate(DataInputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        send(out, AUTH, 1, 0, token);
        while (true) {
            Object[] message = readMessage(in);
            int[] header = (int[]) message[0];
            byte[] data = (byte[]) message[1];
            if (header[0] != AUTH) return false;
            if (header[1] == 2) {
                for (PublicKey key : allowed) {
                    Signature check = Signature.getInstance("NONEwithRSA");
                    check.initVerify(key);
                    check.update(SHA1_PREFIX);
                    check.update(token);
                    if (check.verify(data)) return true;
                }
                new SecureRandom().nextBytes(token);
                send(out, AUTH, 1, 0, token);
            } else if (header[1] == 3) {
                String text = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                allowed.add(publicKey(Base64.getDecoder().decode(text.split(" ", 2)[0])));
                return true;
            } else {
                return false;
            }
        }
    }

    /** adb's key format: word count, n0inv, modulus, R^2 mod n, exponent; little-endian. */
    static PublicKey publicKey(byte[] encoded) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        byte[] modulus = new byte[words * 4];
        for (int index = modulus.length - 1; index >= 0; index--) modulus[index] = buffer.get();
        buffer.position(buffer.position() + words * 4);
        BigInteger exponent = BigInteger.valueOf(buffer.getInt() & 0xffffffffL);
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), exponent));
    }

    private byte[] run(String command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", SETTINGS + command).redirectErrorStream(true);
        builder.environment().put("STORE", store.toString());
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = process.getInputStream()) {
            stream.transferTo(output);
        }
        process.waitFor();
        return output.toByteArray();
    }

    private static int[] read(DataInputStream in) throws IOException {
        return (int[]) readMessage(in)[0];
    }

    /** {header {command, arg0, arg1}, payload} */
    private static Object[] readMessage(DataInputStream in) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
        header.getInt();
        if (header.getInt() != ~command || length < 0 || length > 1024 * 1024) throw new IOException("Bad header");
        byte[] data = new byte[length];
        in.readFully(data);
        return new Object[] {new int[] {command, arg0, arg1}, data};
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int check = 0;
        for (byte b : data) check += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check).putInt(~command);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        Adbd daemon = new Adbd(Integer.parseInt(args[0]));
        System.out.println("adbd stand-in on 127.0.0.1:" + daemon.port());
        Thread.currentThread().join();
    }
}
