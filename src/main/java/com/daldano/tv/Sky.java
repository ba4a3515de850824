/*
 * Computes a time-of-day sky palette and approximate sunrise and sunset times, and holds the app's
 * shortcut, configuration and settings helpers. The palette comes from interpolating between the
 * minute anchors in STOPS, with lerpColor blending each colour. The shortcut lists share one
 * newline format that decode, change and encode check the same way: validPackage on every name and
 * at most 128 names. The shell builders enable, rollback and restore pass every value through
 * quote. ensureHomeKey writes secure settings directly when permitted, and verified checks a
 * cached update APK against stored expectations before returning it.
 */
package com.daldano.tv;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sky {

    /**
     * Registered on the application context for screen-on broadcasts by ensureHomeKey while the
     * screen is off; it is created only while null, so repeated calls register one receiver.
     */
    public static BroadcastReceiver screenOn;
    public static JSONArray profiles;
    // Anchors of the sky palette, in minutes of the day.
    public static final Stop[] STOPS = {
            new Stop(0, 0xFF04060E, 0xFF070C1A, 0xFF0B1326, 0, 0.30f),
            new Stop(320, 0xFF04060E, 0xFF070C1A, 0xFF0B1326, 0, 0.30f),
            new Stop(390, 0xFF160F2E, 0xFF3B2352, 0xFF8A4A6B, 100, 0.24f),
            new Stop(450, 0xFF12203F, 0xFF5C3A63, 0xFFD3674F, 160, 0.30f),
            new Stop(570, 0xFF0E1A33, 0xFF1F3557, 0xFF43648B, 90, 0.38f),
            new Stop(780, 0xFF0B1524, 0xFF17304F, 0xFF31587F, 60, 0.50f),
            new Stop(1020, 0xFF0D1526, 0xFF20395C, 0xFF4C5470, 90, 0.62f),
            new Stop(1140, 0xFF1B1030, 0xFF6C2E52, 0xFFE2704A, 190, 0.76f),
            new Stop(1185, 0xFF140C27, 0xFF4A2049, 0xFFA54A5C, 130, 0.82f),
            new Stop(1260, 0xFF0A0A1C, 0xFF191230, 0xFF3A1F49, 60, 0.86f),
            new Stop(1350, 0xFF04060E, 0xFF070C1A, 0xFF0B1326, 0, 0.30f),
            new Stop(1440, 0xFF04060E, 0xFF070C1A, 0xFF0B1326, 0, 0.30f)
    };

    /**
     * Result of at(): three gradient colours plus the glow, where SkyView uses sun as the alpha of
     * the glow's centre (0 means no glow) and sunX as a fraction of the width.
     */
    public static final class Palette {
        public final int top;
        public final int mid;
        public final int bottom;
        public final int sun;
        public final float sunX;

        public Palette(int t, int m, int b, int sn, float x) {
            top = t;
            mid = m;
            bottom = b;
            sun = sn;
            sunX = x;
        }
    }

    /**
     * One palette anchor; at() scans STOPS in order, so minutes must ascend and the first and last
     * anchors must cover 0 and 1440.
     */
    public static final class Stop {
        public final int minute;
        public final int top;
        public final int mid;
        public final int bottom;
        public final int sun;
        public final float sunX;

        public Stop(int minute, int top, int mid, int bottom, int sun, float sunX) {
            this.minute = minute;
            this.top = top;
            this.mid = mid;
            this.bottom = bottom;
            this.sun = sun;
            this.sunX = sunX;
        }
    }

    /**
     * A stored "players" key wins even when its set is empty; only when that key is absent is the
     * single "player" value used. Null or empty entries are dropped, and the result is a new
     * mutable set.
     */
    public static HashSet<String> read(SharedPreferences preferences) {
        Set<String> stored = preferences.contains("players")
                ? preferences.getStringSet("players", Collections.emptySet()) : null;
        String single = preferences.getString("player", "");
        HashSet<String> players = new HashSet<>();
        if (stored != null) {
            for (String player : stored)
                if (player != null && !player.isEmpty()) players.add(player);
        } else if (single != null && !single.isEmpty()) {
            players.add(single);
        }
        return players;
    }

    /**
     * Holds the Lunar.class lock so concurrent saves build on the same observed snapshot. It edits
     * a copy and hands both the copy and the observed version to commit. Showing a package adds it
     * to library_apps.txt and removes it from library_home_removed.txt, and hiding does the
     * reverse. Any exception, such as an invalid name or a 129th shortcut from change, is logged
     * and yields false.
     */
    public static boolean save(Context context, String packageName, boolean shown) {
        synchronized (Lunar.class) {
            try {
                JSONObject observed = Lunar.observed(context);
                JSONObject next = Lunar.copy(observed);
                JSONObject files = next.getJSONObject("files");
                HashSet<String> apps = decode(files.optString("library_apps.txt", ""));
                HashSet<String> removed = decode(files.optString("library_home_removed.txt", ""));
                files.put("library_apps.txt", encode(change(apps, packageName, shown)));
                files.put("library_home_removed.txt", encode(change(removed, packageName, !shown)));
                LinkedHashSet<String> hidden = Lunar.strings(next.getJSONArray("hidden"));
                // Every catalog component of the package is hidden or unhidden together, so all of
                // that app's entry points follow the one switch.
                for (String component : Lunar.catalog(context).keySet()) {
                    if (ComponentName.unflattenFromString(component).getPackageName().equals(packageName)) {
                        if (shown) hidden.remove(component);
                        else hidden.add(component);
                    }
                }
                next.put("hidden", Lunar.array(hidden));
                Lunar.commit(context.getFilesDir(), observed, next, false);
            } catch (Exception e) {
                Log.e("DaldaNo.Desktop", "Shortcut not saved", e);
                return false;
            }
            return true;
        }
    }

    /**
     * Any read or format failure, including content that decode rejects, is logged and turned into
     * an empty immutable set, so callers cannot tell an empty list from an unreadable one.
     */
    public static Set<String> read(AtomicFile file) {
        try {
            return decode(Lunar.text(file.getBaseFile()));
        } catch (Exception e) {
            Log.w("DaldaNo.Library", "Could not read shortcuts",
                    new IOException("Cannot read owner shortcuts", e));
            return Collections.emptySet();
        }
    }

    /**
     * The change mutates the snapshot's config in place and is saved together with the revision
     * the snapshot carried; any failure only shows a toast.
     */
    public static void save(Activity activity, JSONObject snapshot, DesktopFolders.Change change) {
        try {
            JSONObject config = snapshot.getJSONObject("config");
            change.apply(config);
            Lunar.save(activity, config, snapshot.getInt("revision"));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.library_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * settings get prints "null" for an unset key, so that counts as empty. Example: current
     * "a/b.S" with package "p" gives "a/b.S:p/com.daldano.tv.ChildWatchService". If the list
     * already holds the full or the short ".ChildWatchService" form, it is returned unchanged.
     */
    public static String add(String current, String packageName) {
        String child = packageName + "/com.daldano.tv.ChildWatchService";
        if (current == null || current.isEmpty() || current.equals("null")) return child;
        for (String service : current.split(":")) {
            if (service.equals(child) || service.equals(packageName + "/.ChildWatchService")) return current;
        }
        return current + ":" + child;
    }

    /**
     * Moves the package into folderId alone. It is stripped from every folder's apps (duplicates
     * included) and appended once to the end of folderId, then removed from hidden. An unknown
     * folderId leaves it in no folder.
     */
    public static void assign(JSONObject snapshot, String packageName, String folderId) throws JSONException {
        JSONObject folders = snapshot.getJSONObject("folders");
        for (Iterator<String> iterator = folders.keys(); iterator.hasNext(); ) {
            String id = iterator.next();
            JSONArray source = folders.getJSONObject(id).getJSONArray("apps");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < source.length(); i += 1)
                if (!packageName.equals(source.getString(i))) kept.put(source.getString(i));
            if (id.equals(folderId)) kept.put(packageName);
            folders.getJSONObject(id).put("apps", kept);
        }
        JSONArray hidden = snapshot.getJSONArray("hidden");
        JSONArray kept = new JSONArray();
        for (int index = 0; index < hidden.length(); index += 1)
            if (!packageName.equals(hidden.getString(index))) kept.put(hidden.getString(index));
        snapshot.put("hidden", kept);
    }

    /**
     * Finds the first anchor pair that brackets the clamped minute and interpolates within it. An
     * exact anchor such as 320 matches the earlier pair with progress 1. Example: 420 lies between
     * 390 and 450, so progress is 0.5, sun is round(0.5*(160-100)+100)=130 and sunX is
     * 0.24+0.5*0.06=0.27.
     */
    public static Palette at(int minute) {
        int clamped = Math.max(0, Math.min(1440, minute));
        Stop from = STOPS[0];
        Stop to = STOPS[STOPS.length - 1];
        for (int i = 0; i < STOPS.length - 1; i++) {
            if (clamped >= STOPS[i].minute && clamped <= STOPS[i + 1].minute) {
                from = STOPS[i];
                to = STOPS[i + 1];
                break;
            }
        }
        // Equal anchor minutes would divide by zero, so progress falls back to 0.
        float progress = to.minute == from.minute ? 0f
                : (float) (clamped - from.minute) / (to.minute - from.minute);
        float amount = Math.max(0f, Math.min(1f, progress));
        return new Palette(lerpColor(from.top, to.top, progress),
                lerpColor(from.mid, to.mid, progress),
                lerpColor(from.bottom, to.bottom, progress),
                Math.round(amount * (to.sun - from.sun) + from.sun),
                amount * (to.sunX - from.sunX) + from.sunX);
    }

    /**
     * Sorting keys in a TreeMap makes the text independent of insertion order, but only at the top
     * level; nested values are stringified as they stand.
     */
    public static String canonical(JSONObject object) throws JSONException {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sorted.put(key, String.valueOf(object.get(key)));
        }
        return sorted.toString();
    }

    /**
     * Works on a copy, so the caller's set is untouched. The 128 cap is checked after the change,
     * so a set already over the cap fails even on removal.
     */
    public static HashSet<String> change(HashSet<String> packages, String packageName, boolean add) {
        if (!validPackage(packageName)) throw new IllegalArgumentException("Invalid package");
        HashSet<String> changed = new HashSet<>(packages);
        if (add) changed.add(packageName);
        else changed.remove(packageName);
        if (changed.size() > 128) throw new IllegalArgumentException("Too many shortcuts");
        return changed;
    }

    /**
     * One name per line; a trailing newline is optional, and "" yields an empty set. Example
     * "a.b\nc\n": the newline at 3 gives "a.b", the one at 5 gives "c", and at 6 start equals the
     * length, so it returns. Blank inner lines, '\r', duplicates or a 129th name throw.
     */
    public static HashSet<String> decode(String text) {
        if (text.length() > 32768) throw new IllegalArgumentException("Shortcut file too large");
        HashSet<String> packages = new HashSet<>();
        int start = 0;
        for (int end = 0; end <= text.length(); end++) {
            if (end >= text.length() || text.charAt(end) == '\n') {
                if (end == start && end == text.length()) return packages;
                String name = text.substring(start, end);
                if (!validPackage(name) || !packages.add(name) || packages.size() > 128)
                    throw new IllegalArgumentException("Invalid shortcut file");
                start = end + 1;
            }
        }
        return packages;
    }

    /**
     * A shell compare-and-set. It writes only if both settings still hold the expected values, and
     * it prints DALDANO_CHILD_ENABLED only when the writes succeed.
     */
    public static String enable(String services, String enabled, String child) {
        // Each value is wrapped by quote so it reaches settings as one literal argument; passing
        // "null" matches a key that settings get reports as unset.
        return "if [ \"$(settings get secure enabled_accessibility_services)\" = "
                + quote(services) + " ] && [ \"$(settings get secure accessibility_enabled)\" = "
                + quote(enabled) + " ]; then settings put secure enabled_accessibility_services "
                + quote(child) + " && settings put secure accessibility_enabled 1"
                + " && echo DALDANO_CHILD_ENABLED; fi";
    }

    /**
     * Iterating a TreeSet sorts the names, so the same set always encodes to the same text, each
     * name newline-terminated as decode expects; an empty set gives "".
     */
    public static String encode(HashSet<String> packages) {
        if (packages.size() > 128) throw new IllegalArgumentException("Too many shortcuts");
        StringBuilder builder = new StringBuilder();
        for (String name : new TreeSet<>(packages)) {
            if (!validPackage(name)) throw new IllegalArgumentException("Invalid package");
            builder.append(name).append('\n');
        }
        return builder.toString();
    }

    /**
     * First aligns the running service's standby-exit receiver with the current preference.
     * Settings are then written only when the preference is on and WRITE_SECURE_SETTINGS is
     * granted. While the screen is off it only arms a screen-on receiver and returns. Otherwise it
     * appends this service to the enabled list if missing and turns accessibility on.
     */
    public static void ensureHomeKey(Context context) {
        HomeKeyService active = HomeKeyService.running;
        if (active != null) {
            if (offInStandby(active)) {
                active.armStandbyExit();
            } else if (active.standbyExit != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; the failure is
                    // ignored so the field is still cleared.
                    active.unregisterReceiver(active.standbyExit);
                } catch (RuntimeException ignored) {
                }
                active.standbyExit = null;
            }
        }
        if (!offInStandby(context) || context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED)
            return;
        PowerManager power = context.getSystemService(PowerManager.class);
        if (power != null && !power.isInteractive()) {
            Context app = context.getApplicationContext();
            if (screenOn == null) {
                screenOn = new StandbyReturnReceiver(app, 0);
                app.registerReceiver(screenOn, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
            return;
        }
        try {
            ComponentName component = new ComponentName(context, HomeKeyService.class);
            String value = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            List<String> services = new ArrayList<>();
            boolean enabled = false;
            if (value != null && !value.equals("null"))
                for (String service : value.split(":")) {
                    if (service.isEmpty()) continue;
                    // Comparing parsed ComponentNames matches both the short ".HomeKeyService" and
                    // fully qualified forms; entries that do not parse yield null and never match.
                    if (component.equals(ComponentName.unflattenFromString(service))) enabled = true;
                    services.add(service);
                }
            if (!enabled) {
                // Existing entries keep their order and this component is appended last.
                services.add(component.flattenToShortString());
                Settings.Secure.putString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", services));
            }
            // Written even when the service was already listed, so the global switch ends up on
            // either way; any RuntimeException from these writes is swallowed.
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (RuntimeException ignored) {
        }
    }

    public static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns negative bytes into 0-255 before formatting, e.g. byte -1 becomes
        // "ff"; output is lowercase, two digits per byte.
        for (byte value : data) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    // Alpha always moves toward full opacity.
    public static int lerpColor(int from, int to, float progress) {
        // The colour channels interpolate linearly from from to to, but alpha ignores to's alpha
        // and goes from from's alpha toward 255. Example: from alpha 0 at progress 0.5 gives
        // round(127.5)=128. Progress outside 0..1 is clamped.
        float amount = Math.max(0f, Math.min(1f, progress));
        int alpha = Math.round(((from >>> 24) & 255)
                + (255 - ((from >>> 24) & 255)) * amount);
        int red = Math.round(((from >> 16) & 255)
                + (((to >> 16) & 255) - ((from >> 16) & 255)) * amount);
        int green = Math.round(((from >> 8) & 255)
                + (((to >> 8) & 255) - ((from >> 8) & 255)) * amount);
        int blue = Math.round((from & 255) + ((to & 255) - (from & 255)) * amount);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static boolean offInStandby(Context context) {
        UserManager users = context.getSystemService(UserManager.class);
        // Before the user unlocks, the preference is not read and false is returned.
        if (users != null && !users.isUserUnlocked()) return false;
        return context.getSharedPreferences("guard", Context.MODE_PRIVATE)
                .getBoolean("off_in_standby", false);
    }

    // Lines of "key<TAB>value"; empty lines and lines starting with # are skipped.
    public static HashMap<String, String> parse(List<String> lines) {
        HashMap<String, String> entries = new HashMap<>();
        for (String line : lines) {
            // Untrimmed lines are still split on their first tab; later duplicate keys replace
            // earlier ones.
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // Lines without a tab, or starting with one, carry no key and are skipped.
            if (tab <= 0) continue;
            String key = line.substring(0, tab).trim();
            String value = line.substring(tab + 1).trim();
            if (key.isEmpty() || value.isEmpty()) continue;
            // Values over 80 characters are cut to 80 and trimmed again, so "x" repeated 79 plus "
            // y" ends as 79 x's.
            if (value.length() > 80) value = value.substring(0, 80).trim();
            entries.put(key, value);
        }
        return entries;
    }

    public static String quote(String value) {
        // Standard single-quote shell escaping: each ' closes the quote, emits an escaped quote
        // and reopens, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // Whether the timestamp lies within the last seven days.
    public static boolean recent(long time, long now) {
        // Zero, negative and future timestamps are rejected; a gap of exactly seven days still
        // counts.
        return time > 0L && time <= now && now - time <= 604800000L;
    }

    public static String restore(String key, String value) {
        // The value "null" stands for a key that settings get reported as unset, so it is restored
        // by deleting rather than writing the text.
        return value.equals("null") ? "settings delete secure " + key
                : "settings put secure " + key + " " + quote(value);
    }

    /**
     * Returns {rise, set} in minutes after local midnight, or null when the hour-angle cosine is
     * outside -1..1 (the sun stays up or down all day). Results can fall outside 0..1440, and
     * callers must check.
     */
    public static int[] riseAndSet(LocalDate date, double latitude, double longitude, ZoneId zone) {
        // Fractional-year angle in radians; the terms below are in minutes (equation) and radians
        // (declination).
        double angle = 2 * Math.PI * (date.getDayOfYear() - 1) / 365.0;
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(angle)
                - 0.032077 * Math.sin(angle) - 0.014615 * Math.cos(2 * angle)
                - 0.040849 * Math.sin(2 * angle));
        double declination = 0.006918 - 0.399912 * Math.cos(angle)
                + 0.070257 * Math.sin(angle) - 0.006758 * Math.cos(2 * angle)
                + 0.000907 * Math.sin(2 * angle)
                - 0.002697 * Math.cos(3 * angle) + 0.00148 * Math.sin(3 * angle);
        double latitudeAngle = Math.toRadians(latitude);
        // Cosine of the sunrise hour angle for a zenith of 90.833 degrees.
        double value = Math.cos(Math.toRadians(90.833)) / (Math.cos(latitudeAngle)
                * Math.cos(declination)) - Math.tan(latitudeAngle) * Math.tan(declination);
        if (value > 1 || value < -1) return null;
        double hourAngle = Math.toDegrees(Math.acos(value));
        // Zone offset in minutes, taken at local noon; the seconds are divided as integers before
        // widening to double.
        double offset = zone.getRules().getOffset(
                date.atTime(12, 0)).getTotalSeconds() / 60;
        return new int[]{
                (int) Math.round(720 - 4 * (longitude + hourAngle) - equation + offset),
                (int) Math.round(720 - 4 * (longitude - hourAngle) - equation + offset)
        };
    }

    /**
     * Reverses enable: only when the list still equals exactly child and accessibility is '1' are
     * both previous values restored (deleting those saved as "null"), followed by a success
     * marker.
     */
    public static String rollback(String services, String enabled, String child) {
        return "if [ \"$(settings get secure enabled_accessibility_services)\" = "
                + quote(child) + " ] && [ \"$(settings get secure accessibility_enabled)\" = '1' ]; then "
                + restore("enabled_accessibility_services", services)
                + " && " + restore("accessibility_enabled", enabled)
                + " && echo DALDANO_CHILD_RESTORED; fi";
    }

    /**
     * Dot-separated segments, each starting with a letter or underscore and then letters, digits
     * or underscores, at most 255 characters. A single segment passes: "app" and "com.x1" are
     * valid, while "com.1x", "com..x", ".a" and "com." are not.
     */
    public static boolean validPackage(String name) {
        if (name == null || name.isEmpty() || name.length() > 255) return false;
        boolean segmentStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '.') {
                if (segmentStart) return false;
                segmentStart = true;
            } else {
                boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
                boolean digit = !segmentStart && c >= '0' && c <= '9';
                if (!letter && !digit) return false;
                segmentStart = false;
            }
        }
        return !segmentStart;
    }

    /**
     * Returns the cached APK only when every check passes; any mismatch throws IOException. It
     * must be a file of at most 8,388,608 bytes whose SHA-256, streamed in 8 KiB chunks, matches
     * pendingHash in any case. It must also have this package name, a versionCode above 34 equal
     * to pendingVersion, and signatures equal to the installed app's.
     */
    public static File verified(Context context) throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException {
        File update = new File(context.getCacheDir(), "updates/daldano.apk");
        if (!update.isFile() || update.length() > 8_388_608) throw new IOException("Missing update");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(update)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        String hash = hex(digest.digest());
        if (!hash.equalsIgnoreCase(context.getSharedPreferences(
                "daldano-cloud", Context.MODE_PRIVATE).getString("pendingHash", "")))
            throw new IOException("Changed update");
        PackageManager packages = context.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(update.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode <= 34 || archive.versionCode
                != context.getSharedPreferences("daldano-cloud", Context.MODE_PRIVATE).getLong("pendingVersion", 0)
                || archive.signatures == null || !Arrays.equals(installed.signatures, archive.signatures))
            throw new IOException("Invalid update package");
        return update;
    }
}
