package com.daldano.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics, recorded only while "Share statistics" (daldano-cloud metrics_v3) is on. Events
 * queue in pending and flush() moves them to the local outbox file; nothing is recorded while
 * sharing is off. The tree names no metrics server, so nothing is sent anywhere.
 */
public final class TvMetrics {
    /** The live recorder, created by the first event recorded while sharing is on. */
    public static TvMetrics instance;

    /** Outbox files stop growing past this size; the next flush starts a new one. */
    public static final long OUTBOX_LIMIT = 65536;

    public final Context app;
    /** Events not yet flushed, in order. */
    public final ArrayList<JSONObject> pending = new ArrayList<>();
    /** A new random id whenever sharing is switched. */
    public String session = UUID.randomUUID().toString();
    /** Number of the next event in this session. */
    public int sequence;
    /** Class name of the screen that last recorded an event, or null before one has. */
    public String visible;
    /** Engagement time of the session; tick is -1 while sharing is off. */
    public final MetricsClock clock = new MetricsClock();

    public TvMetrics(Context context) {
        app = context.getApplicationContext();
        clock.tick = enabled(app) ? SystemClock.elapsedRealtime() : -1;
    }

    public static boolean enabled(Context context) {
        return TvCloud.prefs(context).getBoolean("metrics_v3", false);
    }

    /**
     * Queues one event with a numeric value and a text detail. Does nothing while sharing is off.
     */
    public void event(int value, String name, String detail) {
        if (!enabled(app)) return;
        SharedPreferences prefs = TvCloud.prefs(app);
        String install = prefs.getString("metrics_install", null);
        // The install id lives as long as sharing stays on; switching it off removes the id.
        if (install == null) {
            install = UUID.randomUUID().toString();
            prefs.edit().putString("metrics_install", install).apply();
        }
        long now = SystemClock.elapsedRealtime();
        try {
            pending.add(new JSONObject()
                    .put("install", install)
                    .put("session", session)
                    .put("sequence", sequence++)
                    .put("time", System.currentTimeMillis())
                    .put("engaged", clock.tick < 0 ? 0 : now - clock.tick + clock.remainder)
                    .put("name", name)
                    .put("value", value)
                    .put("detail", detail == null ? "" : detail)
                    .put("test", emulator() || prefs.getBoolean("metrics_test", false)));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Appends the pending events to the outbox file, one JSON object a line, and empties the
     * queue. While sharing is off the queue is dropped unwritten.
     */
    public void flush() {
        if (pending.isEmpty()) return;
        if (!enabled(app)) {
            pending.clear();
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JSONObject event : pending) lines.append(event).append('\n');
        File outbox = outbox(app);
        try (FileOutputStream output = new FileOutputStream(outbox, outbox.length() < OUTBOX_LIMIT)) {
            output.write(lines.toString().getBytes(StandardCharsets.UTF_8));
            pending.clear();
        } catch (IOException ignored) {
            // Kept in pending for the next flush.
        }
    }

    public static File outbox(Context context) {
        return new File(context.getFilesDir(), "metrics-outbox.jsonl");
    }

    /** The screen name recorded for a class name: "home" for the home screen. */
    public static String screen(String visible) {
        if (visible == null) return "";
        String name = visible.substring(visible.lastIndexOf('.') + 1);
        if (name.equals(MainActivity.class.getSimpleName())) return "home";
        if (name.endsWith("Activity")) name = name.substring(0, name.length() - 8);
        return name.toLowerCase(Locale.ROOT);
    }

    /** True on an Android emulator, where every event counts as a test. */
    public static boolean emulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Records a user action, named by the caller, on the screen of the given context and flushes
     * it at once. Does nothing while sharing is off.
     */
    public static void action(Context context, String name) {
        if (!enabled(context)) return;
        TvMetrics metrics = instance;
        if (metrics == null) metrics = instance = new TvMetrics(context);
        if (context instanceof Activity) metrics.visible = context.getClass().getName();
        metrics.event(0, name, screen(metrics.visible));
        metrics.flush();
    }
}
