package com.daldano.tv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

/**
 * Client for the TV's own adb daemon over TCP on loopback: adb's transport protocol (24-byte
 * little-endian headers, CNXN/AUTH/OPEN/OKAY/WRTE/CLSE) with RSA key authentication, and one
 * "shell:" stream per command.
 */
public final class LocalAdbConnection implements Closeable {
    /** The daemon spoke something this client does not handle, or refused a step. */
    public static final class ProtocolFailure extends IOException {
        public ProtocolFailure(String message) {
            super(message);
        }
    }

    static final int CNXN = 0x4e584e43;
    static final int AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int STLS = 0x534c5453;
    static final int AUTH_TOKEN = 1;
    static final int AUTH_SIGNATURE = 2;
    static final int AUTH_RSAPUBLICKEY = 3;
    /** Version 0x01000001 lets either side skip the payload checksum; ours is still filled in. */
    static final int VERSION = 0x01000001;
    static final int MAX_PAYLOAD = 256 * 1024;
    /** The DigestInfo prefix of SHA-1: adbd verifies the 20-byte token as a SHA-1 digest. */
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};
    /** The key size adbd's public-key format holds, in 32-bit words (2048 bits). */
    static final int KEY_WORDS = 64;

    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private int remoteMax = 4096;
    private int nextLocalId = 1;

    /** One received message; data is the payload. */
    static final class Message {
        final int command;
        final int arg0;
        final int arg1;
        final byte[] data;

        Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        }
    }

    /**
     * Connects to the daemon on this device and authenticates with key: the token is signed, and
     * if the daemon does not know the key, the public key is offered and the TV asks the user to
     * allow it, so the read waits up to a minute then.
     */
    public void connect(int port, KeyPair key) throws IOException, GeneralSecurityException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(10_000);
        input = new DataInputStream(socket.getInputStream());
        output = socket.getOutputStream();
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        boolean offered = false;
        while (true) {
            Message message = read();
            if (message.command == CNXN) {
                remoteMax = message.arg1 > 0 ? Math.min(message.arg1, MAX_PAYLOAD) : 4096;
                return;
            }
            if (message.command == STLS) throw new ProtocolFailure("TLS pairing required");
            if (message.command != AUTH || message.arg0 != AUTH_TOKEN) {
                throw new ProtocolFailure("Unexpected " + name(message.command) + " during handshake");
            }
            if (!signed) {
                signed = true;
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(key.getPrivate());
                signature.update(SHA1_PREFIX);
                signature.update(message.data);
                send(AUTH, AUTH_SIGNATURE, 0, signature.sign());
            } else if (!offered) {
                offered = true;
                String encoded = Base64.encodeToString(publicKey((RSAPublicKey) key.getPublic()), Base64.NO_WRAP);
                send(AUTH, AUTH_RSAPUBLICKEY, 0, (encoded + " daldano@localhost\0").getBytes(StandardCharsets.UTF_8));
                socket.setSoTimeout(60_000);
            } else {
                throw new ProtocolFailure("Key refused");
            }
        }
    }

    /** Runs cmd through "shell:" and returns its output, less trailing line ends. */
    public String shell(String cmd) throws IOException {
        if (output == null) throw new ProtocolFailure("Not connected");
        socket.setSoTimeout(30_000);
        byte[] request = ("shell:" + cmd + "\0").getBytes(StandardCharsets.UTF_8);
        if (request.length > remoteMax) throw new ProtocolFailure("Command too long");
        int localId = nextLocalId++;
        send(OPEN, localId, 0, request);
        int remoteId = 0;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (true) {
            Message message = read();
            // Messages for other streams are not ours to answer.
            if (message.arg1 != localId) continue;
            if (message.command == OKAY) {
                remoteId = message.arg0;
            } else if (message.command == WRTE) {
                remoteId = message.arg0;
                result.write(message.data);
                send(OKAY, localId, remoteId, new byte[0]);
            } else if (message.command == CLSE) {
                // A close before any OKAY means the daemon refused the stream.
                if (remoteId == 0) throw new ProtocolFailure("Stream refused");
                send(CLSE, localId, remoteId, new byte[0]);
                break;
            } else {
                throw new ProtocolFailure("Unexpected " + name(message.command) + " on stream");
            }
        }
        String text = new String(result.toByteArray(), StandardCharsets.UTF_8);
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) end--;
        return text.substring(0, end);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    /**
     * adbd's public-key format: word count, n0inv = -1/n mod 2^32, modulus, R^2 mod n (R = 2^2048)
     * and the exponent, all little-endian.
     */
    static byte[] publicKey(RSAPublicKey key) throws ProtocolFailure {
        BigInteger modulus = key.getModulus();
        if (modulus.bitLength() > KEY_WORDS * 32) throw new ProtocolFailure("Key too large");
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = word.subtract(modulus.mod(word).modInverse(word)).mod(word);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_WORDS * 32 * 2).mod(modulus);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + KEY_WORDS * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(KEY_WORDS);
        buffer.putInt(n0inv.intValue());
        buffer.put(littleEndian(modulus));
        buffer.put(littleEndian(rr));
        buffer.putInt(key.getPublicExponent().intValue());
        return buffer.array();
    }

    static byte[] littleEndian(BigInteger value) {
        byte[] big = value.toByteArray();
        byte[] little = new byte[KEY_WORDS * 4];
        // toByteArray is big-endian and may carry a leading sign byte, which is dropped here.
        for (int index = 0; index < little.length && index < big.length; index++) {
            little[index] = big[big.length - 1 - index];
        }
        return little;
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int check = 0;
        for (byte b : data) check += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check)
                .putInt(~command);
        output.write(header.array());
        output.write(data);
        output.flush();
    }

    private Message read() throws IOException {
        byte[] raw = new byte[24];
        input.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt();
        int arg0 = header.getInt();
        int arg1 = header.getInt();
        int length = header.getInt();
        header.getInt();
        int magic = header.getInt();
        if (magic != ~command) throw new ProtocolFailure("Bad magic");
        if (length < 0 || length > MAX_PAYLOAD) throw new ProtocolFailure("Bad length " + length);
        byte[] data = new byte[length];
        input.readFully(data);
        return new Message(command, arg0, arg1, data);
    }

    private static String name(int command) {
        return new String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array(),
                StandardCharsets.US_ASCII);
    }
}
