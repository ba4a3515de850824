/*
 * Holds one Object whose kind depends on the constructor. The Turtle constructor and update fill a
 * float vertex grid for the turtle's outline, bending flippers and head with smoothstep masks. The
 * byte-array constructor loads a Properties store that the other instance methods use to pace
 * downloads. Each address is keyed by its SHA-256, and its retries back off. Methods cast content
 * to the kind they need, so calling one on the other kind throws ClassCastException.
 */
package com.daldano.tv;

import com.daldano.tv.pond.PondWorld;
import com.daldano.tv.pond.Turtle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public final class TrafficProperties {

    /** A main-thread Handler, a vertex array or download state Properties, depending on the constructor. */
    public final Object content;

    /** Allocates the vertex grid (33 rows x 9 columns, 4 floats each) and fills it for the turtle. */
    public TrafficProperties(Turtle turtle) {
        // 33 rows by 9 columns at 4 floats each makes 1188 floats, written row by row.
        this.content = new float[(32 + 1) * 9 * 4];
        update(turtle);
    }

    /**
     * Refills the vertex grid for the turtle's current pose: each vertex is stored as clip-space
     * x and y followed by its grid coordinates u and v.
     */
    public void update(Turtle turtle) {
        float cosAngle = (float) Math.cos(turtle.angle);
        float sinAngle = (float) Math.sin(turtle.angle);
        float leftStroke = (float) Math.sin(turtle.phase + (float) Math.PI);
        // sin(phase + pi) equals -sin(phase), so the left and right flippers stroke in opposite
        // directions.
        float rightStroke = (float) Math.sin(turtle.phase);
        float sway = (float) Math.sin(turtle.phase) * 76.345604f * 0.004f;
        int idx = 0;
        for (int row = 0; row <= 32; row++) {
            float u = row / 32.0f;
            // body is 1 from u 0.23 to 0.34, fading out by 0.12 and 0.45; tail covers 0.67 to 0.85
            // the same way.
            float body = (1.0f - smooth(0.34f, 0.45f, u)) * smooth(0.12f, 0.23f, u);
            float tail = (1.0f - smooth(0.85f, 0.95f, u)) * smooth(0.56f, 0.67f, u);
            for (int v = 0; v < 9; v++) {
                float fanout = v / 8.0f;
                float fan = fanout < 0.5f ? -1.0f : 1.0f;
                // u0 runs from 38.17 at row 0 to -38.17 at row 32; v0 runs from -25.45 at column 0
                // to 25.45 at column 8.
                float u0 = (0.5f - u) * 76.345604f;
                float across = fanout - 0.5f;
                float v0 = across * 50.89707f;
                // ear is 0 inside an ellipse around (0.54, 0.49), so flippers bend only outside
                // it.
                float ear = smooth(1.04f, 1.2f, (float) Math.hypot((u - 0.54f) / 0.292f, (fanout - 0.49f) / 0.34f));
                float flipper = smooth(0.46f, 0.88f, Math.abs(across) * 2.0f) * ear;
                float stroke = fan < 0.0f ? leftStroke : rightStroke;
                float swim = body * flipper;
                float roll = flipper * tail;
                float u1;
                float v1;
                if (swim > 0.0f) {
                    float pivot = fan * 50.89707f * 0.22f;
                    // Front flippers turn about (15.27, ±11.2), weighted by swim; rear ones turn
                    // the opposite way about (-19.09, ±11.2).
                    double angle = turtle.effort * (0.66f * fan * stroke);
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    float du = u0 - 15.26912f;
                    float dv = v0 - pivot;
                    u1 = (du * cos + 15.26912f - dv * sin - u0) * swim + u0;
                    v1 = (dv * cos + (du * sin + pivot) - v0) * swim + v0;
                } else {
                    u1 = u0;
                    v1 = v0;
                }
                if (roll > 0.0f) {
                    float pivot = fan * 50.89707f * 0.22f;
                    double angle = -fan * 0.46f * stroke * turtle.effort;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    float du = u0 - -19.086401f;
                    float dv = v0 - pivot;
                    u1 = (du * cos + -19.086401f - dv * sin - u0) * roll + u1;
                    v1 = (dv * cos + (du * sin + pivot) - v0) * roll + v1;
                }
                float head = 1.0f - smooth(0.12f, 0.26f, u);
                // Only head rows bend sideways: a turn clamped to ±0.3 shifts them by up to 1.15
                // units, plus the sway.
                float lateral = (PondWorld.clamp(turtle.turn, -0.3f, 0.3f) * 76.345604f * 0.05f + sway) * head + v1;
                // Maps x 0..1600 to clip -1..1 and y 0..900 to clip 1..-1. At angle 0 with turtle
                // (800, 450) and zero offset, the vertex lands at (0, 0).
                float x = (cosAngle * u1 + turtle.x - sinAngle * lateral) / 800.0f - 1.0f;
                float[] vertices = (float[]) this.content;
                vertices[idx] = x;
                vertices[idx + 1] = 1.0f - (lateral * cosAngle + (u1 * sinAngle + turtle.y)) / 450.0f;
                vertices[idx + 2] = u;
                vertices[idx + 3] = fanout;
                idx += 4;
            }
        }
    }

    /**
     * Gives 64 lower-case hex characters with no dots, so a hash is exactly the text after a
     * property's first dot. SHA-256 is required on every Java platform.
     */
    public static String key(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Smoothstep of x between edge0 and edge1. */
    public static float smooth(float edge0, float edge1, float x) {
        // Example: smooth(0.12, 0.23, 0.175) gives t 0.5 and returns 0.5.
        float t = PondWorld.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return (3.0f - t * 2.0f) * (t * t);
    }

    /**
     * A missing key parses "" and fails like a malformed value, so both return d.
     */
    public long get(long d, String k) {
        try {
            return Long.parseLong(((Properties) this.content).getProperty(k, ""));
        } catch (NumberFormatException e) {
            return d;
        }
    }

    public void put(long value, String k) {
        ((Properties) this.content).setProperty(k, Long.toString(value));
    }

    /**
     * A clock set back before the stored time blocks replacement.
     */
    public boolean mayReplace(long time) {
        long started = get(-1, "replace");
        return started < 0 || time >= started && time - started >= 86400000L;
    }

    /**
     * Seen addresses are never fetched again. The wait doubles from 1 hour per failure, capped at
     * 24: count 3 waits 4 h, and count 6 gives 32 h, cut to 24.
     */
    public boolean mayDownload(long time, String s) {
        String k = key(s);
        if (((Properties) this.content).containsKey("seen." + k)) {
            return false;
        }
        long failed = get(-1, "failed." + k);
        long count = Math.min(6, get(1, "failures." + k));
        return failed < 0
                || time >= failed
                        && time - failed >= Math.min(86400000L, (1L << ((int) (count - 1))) * 3600000L);
    }

    public void downloaded(long time, String s) {
        String k = key(s);
        put(time, "seen." + k);
        ((Properties) this.content).remove("failed." + k);
        ((Properties) this.content).remove("failures." + k);
    }

    /**
     * The count starts at 1 and stops at 6, where the 24-hour cap already applies.
     */
    public void failed(long time, String s) {
        String k = key(s);
        put(time, "failed." + k);
        put(Math.min(6, get(0, "failures." + k) + 1), "failures." + k);
    }

    /**
     * Loops over a copy of the names so that removing entries does not disturb the iteration.
     */
    public void retain(ArrayList addresses) {
        HashSet keys = new HashSet();
        int i = 0;
        while (i < addresses.size()) {
            keys.add(key((String) addresses.get(i)));
            i++;
        }
        HashSet properties = new HashSet(((Properties) this.content).stringPropertyNames());
        Iterator it = properties.iterator();
        while (it.hasNext()) {
            String property = (String) it.next();
            int dot = property.indexOf('.');
            if (dot >= 0
                    && (property.startsWith("seen.")
                            || property.startsWith("failed.")
                            || property.startsWith("failures."))
                    && !keys.contains(property.substring(dot + 1))) {
                ((Properties) this.content).remove(property);
            }
        }
    }

    public void manifestFailure(long time) {
        // Successive failures wait 1, 2 and 4 hours, and then 6 hours, because 8 hours is capped.
        long count = Math.min(4, get(0L, "checkFailures") + 1);
        put(time, "check");
        put(count, "checkFailures");
        put(Math.min(21600000L, (1L << ((int) (count - 1))) * 3600000L), "checkDelay");
    }

    public void finish(int size) {
        // An unset spent counts as 16 MiB. Example: unset with size 1,000,000 stores 9,388,608.
        put(Math.max(0L, get(16777216L, "spent") - 8388608L + Math.max(0, Math.min(8388608, size))), "spent");
    }

    /**
     * Null data gives an empty store; a load error is rethrown unchecked.
     */
    public TrafficProperties(byte[] data) {
        this.content = new Properties();
        try {
            if (data != null) {
                ((Properties) this.content).load(new ByteArrayInputStream(data));
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

  public TrafficProperties(Object obj) {
    this.content = obj;
  }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
