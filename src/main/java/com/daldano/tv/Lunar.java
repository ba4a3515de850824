/*
 * Keeps a TV launcher's desktop profile as one JSON state document in the app's files directory,
 * with a revision counter and a single undo step, and builds the snapshot that a remote client
 * reads and then sends back edited to save. load reads the document and, when none exists yet,
 * builds it from the older separate files; commit writes it atomically; both update the static
 * cache that view, revision, hidden and name read. A client must take the revision from snapshot
 * and pass it to save or undo, and observed bumps that revision whenever launcher settings change,
 * so a stale client has to read again. The same class also holds the child-lock quiz generator,
 * lunar-calendar arithmetic, small view and drawable builders, wallpaper image listing and
 * picking, and settings-intent lookup.
 */
package com.daldano.tv;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it is never instantiated, and the synchronized
 * methods share one class-wide lock that serializes access to the state document and its cache.
 */
public abstract class Lunar {
    /**
     * Last state document loaded or committed. view hands out this object itself, so callers of
     * view must only read it, while load and inputSettings return separate copies.
     */
    public static JSONObject cached;
    /**
     * Directory the cached document belongs to; asking for any other directory forces a fresh read
     * from disk.
     */
    public static File cachedDir;
    /**
     * While true, save and undo throw IllegalStateException so that a remote edit cannot overwrite
     * an arrangement still in progress on the TV.
     */
    public static boolean editing;
    public static Runnable listener;
    /**
     * Names of the older separate files. load copies their text into the "files" map when no state
     * document exists, save rewrites the same three names in that map, and text(File) reads them
     * back by file name.
     */
    public static final String[] LEGACY = {
            "order.txt", "library_apps.txt", "library_home_removed.txt"};
    // Word questions per grade: prompt, correct answer, then three wrong answers.
    public static final String[][] WORDS = {{"picture:apple|apple|shoe|dog|book", "picture:dog|dog|duck|fish|bird",
            "picture:chair|chair|bag|cat|cup"},
            {"picture:blue|blue|yellow|green|red", "picture:fish|fish|mouse|bear|duck",
            "picture:umbrella|umbrella|basket|window|spoon"},
            {"I hear with my ___.|ears|eyes|hands|feet", "I write with a ___.|pen|cup|shoe|ball",
            "I see with my ___.|eyes|ears|hands|feet"},
            {"A week has seven ___.|days|hours|months|minutes",
            "We borrow books at the ___.|library|station|hospital|park",
            "We wash our hands with soap and ___.|water|salt|sand|rice"},
            {"The train leaves at eight. We got there at seven. We were ___.|early|late|slow|loud",
            "Which word means having nothing inside?|empty|full|open|heavy",
            "She checked every answer. She was ___.|careful|careless|noisy|hurried"},
            {"The bag is light. It is easy to carry. What does light mean?|not heavy|bright|dark|warm",
            "The music was too loud. Turn it ___.|down|on|up|around",
            "We missed the bus. What does missed mean?|did not catch|remembered|washed|repaired"}};
    public static final String[] ALL = {"morning", "evening", "night"};

    /**
     * Reads through the cache and returns -1 on any failure, so a caller can tell that no revision
     * could be read.
     */
    public static synchronized int revision(Context context) {
        try {
            return view(context.getFilesDir()).getInt("revision");
        } catch (Exception error) {
            return -1;
        }
    }

    /**
     * Looks the id up in the stored hidden array; any read or parse failure answers false, which
     * shows the item rather than hiding it.
     */
    public static synchronized boolean hidden(Context context, String id) {
        try {
            return strings(view(context.getFilesDir()).getJSONArray("hidden")).contains(id);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns the custom label stored under the id in "names", falling back to the caller's
     * current label when none is stored or the state cannot be read.
     */
    public static synchronized String name(Context context, String id, String current) {
        try {
            return view(context.getFilesDir()).getJSONObject("names").optString(id, current);
        } catch (Exception error) {
            return current;
        }
    }

    /**
     * Returns the state document after checking that the launcher settings it was last saved
     * against still match. When they differ, the new settings are stored and the revision moves on
     * before the document is returned.
     */
    public static synchronized JSONObject observed(Context context) throws IOException, JSONException {
        Config.load(context);
        SharedPreferences settings = context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
        // The TreeMap sorts preference keys, so the same settings always give the same string
        // regardless of map order; the theme_revision map is appended as its plain toString.
        String environment = new TreeMap<String, Object>(settings.getAll()).toString()
                + context.getSharedPreferences("theme_revision", Context.MODE_PRIVATE).getAll().toString();
        JSONObject current = load(context.getFilesDir());
        // Commits with restore set to true: the revision goes up and "previous" is dropped, so a
        // client holding the older revision is refused and undo cannot step back across a settings
        // change.
        if (!environment.equals(current.optString("environment"))) {
            JSONObject next = copy(current);
            next.put("environment", environment);
            commit(context.getFilesDir(), current, next, true);
            // Reloads instead of returning next, because commit altered next in place; load hands
            // back a copy separate from the cache.
            return load(context.getFilesDir());
        }
        return current;
    }

    /**
     * Returns a copy of the state document for dir, from the cache when it matches, otherwise from
     * desktop-state.json or, if that is absent, from the legacy files.
     */
    public static synchronized JSONObject load(File dir) throws IOException, JSONException {
        // Copying on a cache hit lets callers edit the result freely without changing the cached
        // document.
        if (dir.equals(cachedDir) && cached != null) return copy(cached);
        AtomicFile state = new AtomicFile(new File(dir, "desktop-state.json"));
        JSONObject result;
        // The .bak file counts as existing state because AtomicFile recovers from its backup when
        // a write was interrupted.
        if (state.getBaseFile().exists() || new File(dir, "desktop-state.json.bak").exists()) {
            String text = new String(state.readFully(), StandardCharsets.UTF_8);
            result = new JSONObject(text);
            // These getters only check that the required keys exist with the right types; a
            // missing or mistyped one throws JSONException and fails the whole load instead of
            // returning a partial document.
            result.getJSONObject("files");
            result.getJSONObject("names");
            result.getJSONArray("hidden");
            result.getInt("revision");
            result.getString("effects");
        } else {
            // No state yet: gather the older separate files into one document.
            JSONObject files = new JSONObject();
            // Each legacy file that exists, or has a backup, is stored as text under its own name;
            // absent ones are simply left out of the map.
            for (String name : LEGACY) {
                AtomicFile legacy = new AtomicFile(new File(dir, name));
                if (legacy.getBaseFile().exists() || new File(dir, name + ".bak").exists()) {
                    files.put(name, new String(legacy.readFully(), StandardCharsets.UTF_8));
                }
            }
            // A freshly built document starts at revision 0 with effects "auto", so the first
            // commit writes revision 1.
            result = new JSONObject()
                    .put("revision", 0)
                    .put("files", files)
                    .put("names", new JSONObject())
                    .put("hidden", new JSONArray())
                    .put("effects", "auto")
                    .put("libraryVisibilityVersion", 1);
        }
        // Optional keys are filled in on every load, so documents written before these fields
        // existed still support the unguarded getJSONObject and getJSONArray calls in save, undo
        // and snapshot.
        if (!result.has("pinnedSources")) result.put("pinnedSources", new JSONArray());
        for (String key : new String[]{"sourceNames", "sourceDevices", "sourceTargets", "folders", "images"}) {
            if (!result.has(key)) result.put(key, new JSONObject());
        }
        // The cache keeps its own copy, so later edits to the returned result do not reach it.
        cachedDir = dir;
        cached = copy(result);
        return result;
    }

    /**
     * Treats the file's parent as the state directory and returns the text stored under the file's
     * name in the "files" map, or an empty string when none is stored.
     */
    public static synchronized String text(File file) throws IOException, JSONException {
        return load(file.getParentFile()).getJSONObject("files").optString(file.getName(), "");
    }

    /**
     * Applies an edited config from a client. The request is shaped like the "config" object that
     * snapshot returns, and revision must equal the stored one. Returns a new snapshot after
     * committing.
     */
    public static synchronized JSONObject save(Context context, JSONObject request, int revision)
            throws IOException, JSONException {
        // Validation runs before any state is read or written, so a malformed request changes
        // nothing.
        validate(request);
        if (editing) throw new IllegalStateException("Finish arranging on TV first");
        JSONObject current = observed(context);
        // Optimistic concurrency: a client that read revision 7 is refused once another save or a
        // settings change has moved the state to 8.
        if (revision != current.getInt("revision")) throw new IllegalArgumentException("Settings changed; read again");
        JSONObject next = copy(current);
        JSONObject files = next.getJSONObject("files");
        Map<String, String> inputs = list(context);
        // pinnedSources is optional; when it is absent, the stored list is kept.
        JSONArray pinnedInputs = request.optJSONArray("pinnedSources");
        if (pinnedInputs != null) {
            Set<String> stored = strings(current.getJSONArray("pinnedSources"));
            for (int index = 0; index < pinnedInputs.length(); index += 1) {
                // An input may stay pinned after it is unplugged as long as it was already stored;
                // a newly pinned input must be present now.
                if (!inputs.containsKey(pinnedInputs.getString(index))
                        && !stored.contains(pinnedInputs.getString(index))) {
                    throw new IllegalArgumentException("Unknown input");
                }
            }
            next.put("pinnedSources", pinnedInputs);
        }
        // Each of the three source maps is optional, but a map that is sent replaces the stored
        // one, so any key left out of it is deleted.
        for (String field : new String[]{"sourceNames", "sourceDevices", "sourceTargets"}) {
            if (!request.has(field)) continue;
            JSONObject requested = request.getJSONObject(field);
            JSONObject stored = current.getJSONObject(field);
            for (Iterator<String> keys = requested.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = requested.getString(key);
                // A key must be a present input (for sourceTargets, its value must also be one)
                // unless the value equals the stored value. Example: stored {A:C}, request {A:B}
                // with B unplugged throws, while request {A:C} passes.
                if ((!inputs.containsKey(key) || field.equals("sourceTargets") && !inputs.containsKey(value))
                        && !value.equals(stored.optString(key, null))) {
                    throw new IllegalArgumentException("Unknown input target");
                }
            }
            next.put(field, requested);
        }
        // folders and images are replaced wholesale when sent; their contents are checked by
        // DesktopExtras.validate below.
        for (String field : new String[]{"folders", "images"}) {
            if (request.has(field)) next.put(field, request.getJSONObject(field));
        }
        for (String field : new String[]{"folders", "images"}) {
            // Omitting folders or images is refused only when stored ones exist, so a client that
            // does not know these fields cannot wipe them by leaving them out.
            if (!request.has(field) && current.getJSONObject(field).length() > 0) {
                throw new IllegalArgumentException("Update the phone app before editing this layout");
            }
        }
        DesktopExtras.validate(next);
        // hidden was already checked by validate, so every entry is a valid component key.
        Set<String> hidden = strings(request.getJSONArray("hidden"));
        HashSet<String> libraryApps = Sky.decode(files.optString("library_apps.txt", ""));
        HashSet<String> removed = Sky.decode(files.optString("library_home_removed.txt", ""));
        Config settings = Config.load(context);
        PackageManager packages = context.getPackageManager();
        HashSet<String> systemHomePackages = new HashSet<>();
        // Packages that offer a leanback launcher activity; these are treated differently when
        // filling the library list below.
        for (ResolveInfo home : packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
            if (home.activityInfo != null) systemHomePackages.add(home.activityInfo.packageName);
        }
        // Keys are flattened component names of installed launchable activities, matching the ids
        // that snapshot reports.
        LinkedHashMap<String, ResolveInfo> catalog = catalog(context);
        Map<String, Boolean> allVisible = new LinkedHashMap<>();
        for (Map.Entry<String, ResolveInfo> entry : catalog.entrySet()) {
            String packageName = entry.getValue().activityInfo.packageName;
            boolean visible = !hidden.contains(entry.getKey());
            // A package counts as visible if any of its components is visible. Example: a package
            // with two activities, one hidden, stays visible.
            allVisible.put(packageName, allVisible.getOrDefault(packageName, false) || visible);
            // A visible package joins the library when it has no leanback launcher activity, or
            // when settings list it in hiddenApps. In this method the library set only ever gains
            // entries.
            if (visible && (!systemHomePackages.contains(packageName) || settings.hiddenApps.contains(packageName))) {
                libraryApps.add(packageName);
            }
        }
        // The removed set follows the per-package result: any visible component takes the package
        // out, and all-hidden puts it in.
        for (Map.Entry<String, Boolean> visible : allVisible.entrySet()) {
            if (visible.getValue()) removed.remove(visible.getKey());
            else removed.add(visible.getKey());
        }
        files.put("library_apps.txt", Sky.encode(libraryApps));
        files.put("library_home_removed.txt", Sky.encode(removed));
        // old is null when there is no order text or it cannot be decoded, in which case only the
        // request's order is used.
        Order old = Order.decode(files.optString("order.txt", ""));
        ArrayList<String> keys = new ArrayList<>();
        // Request order comes first, then any stored keys the request left out, in their stored
        // order.
        JSONArray order = request.getJSONArray("order");
        for (int index = 0; index < order.length(); index += 1) keys.add(order.getString(index));
        if (old != null) {
            // Keep the older entries the request left out, except folders.
            for (String key : (List<String>) old.keys) {
                // Keys shaped like this app's folder ids, with 32 hex digits, are not carried
                // over, so a folder the request dropped does not come back. The null check guards
                // the regex match.
                if (!keys.contains(key) && !(key != null
                        && key.matches("com\\.daldano\\.(?:tv|home)/Folder\\.[a-f0-9]{32}"))) {
                    keys.add(key);
                }
            }
        }
        // A stored docked count is kept as it is; -1 means none is stored yet.
        int docked = old == null ? -1 : old.docked;
        // A count is computed only when none is stored and the dock row setting is on.
        if (docked < 0 && settings.dockRow) {
            int count = 0;
            for (String key : keys) {
                if (!hidden.contains(key) && catalog.containsKey(key)
                        && (settings.fillDock || settings.dockApps.contains(
                        ComponentName.unflattenFromString(key).getPackageName()))) {
                    count += 1;
                }
            }
            // Example: with 5 columns and 7 qualifying keys (not hidden, installed, and either
            // fillDock or the package in dockApps), docked becomes 5. catalog.containsKey runs
            // first, so unflattenFromString only sees installed component keys.
            docked = Math.min(settings.columns, count);
        }
        String dock = String.join(",", settings.dockApps);
        List<String> lines = Collections.unmodifiableList(new ArrayList<>(keys));
        // Writes the order file as a "tvhome-order 1" header, a "dock" line with the comma-joined
        // dock apps, an optional "docked N" line, then one key per line.
        StringBuilder orderText = new StringBuilder("tvhome-order 1\ndock ");
        orderText.append(dock);
        orderText.append('\n');
        if (docked >= 0) {
            orderText.append("docked ");
            orderText.append(docked);
            orderText.append('\n');
        }
        for (String line : lines) {
            orderText.append(line);
            orderText.append('\n');
        }
        files.put("order.txt", orderText.toString());
        // Marks the document as using the library and removed lists written above.
        next.put("libraryVisibilityVersion", 1);
        // names, hidden and effects are required by validate and replace the stored values
        // outright.
        next.put("names", request.getJSONObject("names"))
                .put("hidden", request.getJSONArray("hidden"))
                .put("effects", request.getString("effects"));
        // With restore set to false, commit keeps the current document as "previous", which is
        // what undo restores.
        commit(context.getFilesDir(), current, next, false);
        // The ChildLockAction is posted to the main looper, so it runs later on the UI thread
        // rather than inside this lock.
        new Handler(Looper.getMainLooper()).post(new ChildLockAction(1));
        // Returns a fresh snapshot, so the client receives the new revision and canUndo set to
        // true.
        return snapshot(context);
    }

    /**
     * Restores the document saved as "previous". It is refused while editing, on a revision
     * mismatch, or when there is nothing to undo.
     */
    public static synchronized JSONObject undo(Context context, int revision) throws IOException, JSONException {
        if (editing) throw new IllegalStateException("Finish arranging on TV first");
        JSONObject current = observed(context);
        if (revision != current.getInt("revision") || !current.has("previous")) {
            throw new IllegalArgumentException("Cannot undo; read again");
        }
        JSONObject previous = copy(current.getJSONObject("previous"));
        // A previous document written before folders and images existed gets empty maps, so later
        // code can rely on both keys.
        for (String field : new String[]{"folders", "images"}) {
            if (!previous.has(field)) previous.put(field, new JSONObject());
        }
        // restore true drops "previous", so only one step can be undone. The revision still moves
        // forward: undoing revision 8 produces revision 9 with the content of 7.
        commit(context.getFilesDir(), current, previous, true);
        new Handler(Looper.getMainLooper()).post(new ChildLockAction(1));
        return snapshot(context);
    }

    /**
     * Builds the response a client reads: the current config, the installed apps, the pinned
     * inputs and folders, the available inputs, capabilities and the motion setting. Calling
     * observed first means any settings change is reflected in the revision it reports.
     */
    public static synchronized JSONObject snapshot(Context context) throws IOException, JSONException {
        JSONObject profile = observed(context);
        JSONObject files = profile.getJSONObject("files");
        Config settings = Config.load(context);
        // Starts from the stored order, or an empty list when there is no usable order text.
        Order stored = Order.decode(files.optString("order.txt", ""));
        ArrayList<String> order = new ArrayList<>(stored == null
                ? Collections.<String>emptyList() : stored.keys);
        LinkedHashSet<String> hidden = strings(profile.getJSONArray("hidden"));
        HashSet<String> libraryApps = Sky.decode(files.optString("library_apps.txt", ""));
        // Library packages listed in settings count as well as those stored in the document.
        libraryApps.addAll(settings.libraryApps);
        HashSet<String> hiddenHomeApps = Sky.decode(
                files.optString("library_home_removed.txt", ""));
        PackageManager packages = context.getPackageManager();
        HashSet<String> systemHomePackages = new HashSet<>();
        for (ResolveInfo home : packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
            if (home.activityInfo != null) systemHomePackages.add(home.activityInfo.packageName);
        }
        JSONArray apps = new JSONArray();
        LinkedHashMap<String, ResolveInfo> catalog = catalog(context);
        for (Map.Entry<String, ResolveInfo> entry : catalog.entrySet()) {
            String key = entry.getKey();
            String packageName = entry.getValue().activityInfo.packageName;
            boolean legacyHidden = settings.hiddenApps.contains(packageName);
            boolean addedToLibrary = libraryApps.contains(packageName);
            // A package is shown as hidden on the home screen when it is in the removed set, or
            // when settings hide it and it is not in the library. Example: a package in hiddenApps
            // but not in the library is hidden.
            boolean hiddenOnHome = hiddenHomeApps.contains(packageName)
                    || !addedToLibrary && legacyHidden;
            // Only the response's hidden list gains these keys; nothing is written back here.
            if (hiddenOnHome) hidden.add(key);
            apps.put(new JSONObject()
                    .put("id", key)
                    .put("package", packageName)
                    .put("label", Cards.cleanLabel(String.valueOf(
                            entry.getValue().loadLabel(packages)), packageName)));
        }
        // Apps not yet in the order are appended in DockOrderComparator order after all stored
        // keys.
        ArrayList<String> componentKeys = new ArrayList<>(catalog.keySet());
        componentKeys.sort(new DockOrderComparator(hidden, settings, catalog, context));
        for (String key : componentKeys) {
            if (!order.contains(key)) order.add(key);
        }
        LinkedHashMap<String, String> passthroughInputs = list(context);
        JSONArray pinned = profile.getJSONArray("pinnedSources");
        for (int index = 0; index < pinned.length(); index += 1) {
            String input = pinned.getString(index);
            // Pinned inputs that are not present right now are skipped in apps and order but stay
            // listed in config's pinnedSources.
            if (!passthroughInputs.containsKey(input)) continue;
            // The key is derived by hashing the input id, so the same input keeps the same
            // position in the order across reads.
            String key = component(context, input).flattenToShortString();
            if (!order.contains(key)) order.add(key);
            JSONObject source = new JSONObject()
                    .put("id", key)
                    .put("package", context.getPackageName());
            String sourceLabel = passthroughInputs.get(input);
            JSONObject inputNames = profile.optJSONObject("sourceNames");
            // The label set in sourceNames wins over the label the system reports for the input.
            apps.put(source.put("label", inputNames == null
                    ? sourceLabel
                    : inputNames.optString(input, sourceLabel)));
        }
        // Folders appear as app entries under this app's package, with folder set to true and
        // their stored name as the label.
        JSONObject folders = profile.getJSONObject("folders");
        for (Iterator<String> keys = folders.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!order.contains(key)) order.add(key);
            apps.put(new JSONObject()
                    .put("id", key)
                    .put("package", context.getPackageName())
                    .put("label", folders.getJSONObject(key).getString("name"))
                    .put("folder", true));
        }
        // config carries exactly the eleven fields that validate accepts, so a client can edit it
        // and send it straight back to save.
        JSONObject config = new JSONObject()
                .put("folders", folders)
                .put("images", profile.getJSONObject("images"))
                .put("schema", 2)
                .put("order", array(order))
                .put("hidden", array(hidden))
                .put("names", profile.getJSONObject("names"))
                .put("effects", profile.getString("effects"));
        config.put("pinnedSources", profile.getJSONArray("pinnedSources"));
        for (String field : new String[]{"sourceNames", "sourceDevices", "sourceTargets"}) {
            config.put(field, profile.getJSONObject(field));
        }
        return new JSONObject()
                .put("protocol", 1)
                .put("ok", true)
                .put("backend", "daldano")
                .put("revision", profile.getInt("revision"))
                .put("canUndo", profile.has("previous"))
                .put("config", config)
                .put("apps", apps)
                .put("sources", sources(context))
                .put("capabilities", new JSONArray().put("apps").put("effects")
                        .put("pinnedSources").put("folders").put("images"))
                .put("smooth", reduced(context, settings.reducedMotion));
    }

    /**
     * "full" always means false and "smooth" always true. Any other value, such as "auto", gives
     * true when the fallback is set, the device reports low RAM, total memory is under
     * 1,887,436,800 bytes (1800 × 1024 × 1024), or there are at most 2 processors. Any exception
     * returns the fallback.
     */
    public static boolean reduced(Context context, boolean fallback) {
        try {
            String mode = load(context.getFilesDir()).getString("effects");
            if (mode.equals("full")) return false;
            if (mode.equals("smooth")) return true;
            ActivityManager activity = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activity.getMemoryInfo(memory);
            return fallback || activity.isLowRamDevice()
                    || memory.totalMem < 1_800L * 1024L * 1024L
                    || Runtime.getRuntime().availableProcessors() <= 2;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Copies the values into a JSONArray in the collection's iteration order, which keeps the
     * order of a list or LinkedHashSet.
     */
    public static JSONArray array(AbstractCollection<String> values) {
        JSONArray result = new JSONArray();
        for (String value : values) result.put(value);
        return result;
    }

    /**
     * Lists present passthrough inputs as id and label pairs, in the order list returns them.
     */
    public static JSONArray sources(Context context) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> source : list(context).entrySet()) {
            result.put(new JSONObject().put("id", source.getKey()).put("label", source.getValue()));
        }
        return result;
    }

    /**
     * Maps an input id to a component name in this app's package whose class part is "source."
     * followed by 64 hex digits, the SHA-256 of the id in UTF-8. The same id always gives the same
     * name, and each byte becomes two lowercase digits, so 0x0A becomes "0a".
     */
    public static ComponentName component(Context context, String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    input.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("source.");
            for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return new ComponentName(context.getPackageName(), name.toString());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Writes next as the new state with its revision set to current's plus one. With restore true
     * next loses "previous", otherwise current, stripped of its own "previous", is stored there.
     * Callers in this class invoke it from their synchronized methods.
     */
    public static void commit(File dir, JSONObject current, JSONObject next, boolean restore)
            throws IOException, JSONException {
        // Stripping previous from the saved copy keeps at most one older document nested in the
        // state.
        JSONObject before = copy(current);
        before.remove("previous");
        if (restore) next.remove("previous");
        else next.put("previous", before);
        // addExact throws ArithmeticException rather than wrapping if the revision ever reaches
        // Integer.MAX_VALUE.
        next.put("revision", Math.addExact(current.getInt("revision"), 1));
        AtomicFile state = new AtomicFile(new File(dir, "desktop-state.json"));
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a new file and swaps it in on finishWrite; on any failure,
            // failWrite discards the partial output and the error propagates.
            output = state.startWrite();
            output.write(next.toString().getBytes(StandardCharsets.UTF_8));
            state.finishWrite(output);
        } catch (Exception error) {
            if (output != null) state.failWrite(output);
            throw error;
        }
        // The cache changes only after the write succeeded, so a failed commit leaves memory
        // matching the file.
        cachedDir = dir;
        cached = copy(next);
    }

    /**
     * Loads into the cache when needed and returns the cached object itself, not a copy.
     */
    public static JSONObject view(File dir) throws IOException, JSONException {
        if (!dir.equals(cachedDir) || cached == null) load(dir);
        return cached;
    }

    /**
     * Round-trips through text, so nested objects and arrays are never shared with the original.
     */
    public static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    /**
     * Checks a client config before save uses it and throws IllegalArgumentException with a short
     * reason on the first problem. order, hidden, names and effects must be present, while
     * pinnedSources and the three source maps are optional.
     */
    public static void validate(JSONObject profile) throws JSONException {
        String encoded = Base64.encodeToString(
                profile.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The limit applies to the Base64 form, which is four characters per three bytes, so the
        // JSON text may be about 45,000 bytes.
        if (encoded.length() > 60_000) throw new IllegalArgumentException("Desktop profile is full");
        // Requires a JSON integer: a schema of 2.0 or "2" is refused.
        if (!(profile.get("schema") instanceof Integer) || profile.getInt("schema") != 2) {
            throw new IllegalArgumentException("Schema 2 required");
        }
        // Any key outside this set is refused, so a client cannot add fields that save would
        // ignore or store.
        HashSet<String> fields = new HashSet<>(Arrays.asList(
                "schema", "order", "hidden", "names", "effects", "pinnedSources",
                "sourceNames", "sourceDevices", "sourceTargets", "folders", "images"));
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            if (!fields.contains(keys.next())) throw new IllegalArgumentException("Unsupported field");
        }
        // Each list holds at most 500 entries, and each entry must be a string, a valid component
        // key and unique, because ids.add returns false on a duplicate.
        for (String field : new String[]{"order", "hidden"}) {
            JSONArray values = profile.getJSONArray(field);
            HashSet<String> ids = new HashSet<>();
            if (values.length() > 500) throw new IllegalArgumentException("Too many apps");
            for (int index = 0; index < values.length(); index += 1) {
                Object id = values.get(index);
                if (!(id instanceof String) || !validKey((String) id) || !ids.add((String) id)) {
                    throw new IllegalArgumentException("Invalid component");
                }
            }
        }
        // Name keys must be valid component keys, and labels must be non-blank strings of at most
        // 60 characters.
        JSONObject names = profile.getJSONObject("names");
        if (names.length() > 500) throw new IllegalArgumentException("Too many names");
        for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = names.get(key);
            if (!validKey(key) || !(value instanceof String)) throw new IllegalArgumentException("Invalid name");
            String label = (String) value;
            if (label.trim().isEmpty() || label.length() > 60) throw new IllegalArgumentException("Invalid name");
            for (int index = 0; index < label.length(); index += 1) {
                // Control and format characters are refused, so a label cannot carry line breaks
                // or invisible direction marks.
                if (Character.isISOControl(label.charAt(index))
                        || Character.getType(label.charAt(index)) == Character.FORMAT) {
                    throw new IllegalArgumentException("Invalid name");
                }
            }
        }
        // At most 100 pinned inputs, each a unique non-empty string of up to 256 characters.
        if (profile.has("pinnedSources")) {
            JSONArray sources = profile.getJSONArray("pinnedSources");
            HashSet<String> ids = new HashSet<>();
            if (sources.length() > 100) throw new IllegalArgumentException("Too many inputs");
            for (int index = 0; index < sources.length(); index += 1) {
                Object source = sources.get(index);
                if (!(source instanceof String) || ((String) source).isEmpty()
                        || ((String) source).length() > 256 || !ids.add((String) source)) {
                    throw new IllegalArgumentException("Invalid input");
                }
            }
        }
        // Each map holds at most 100 entries, with keys and string values between 1 and 256
        // characters; sourceNames values must also follow the label rules used for names.
        for (String field : new String[]{"sourceNames", "sourceDevices", "sourceTargets"}) {
            if (!profile.has(field)) continue;
            JSONObject values = profile.getJSONObject(field);
            if (values.length() > 100) throw new IllegalArgumentException("Too many inputs");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String id = keys.next();
                Object value = values.get(id);
                if (id.isEmpty() || id.length() > 256 || !(value instanceof String)
                        || ((String) value).isEmpty() || ((String) value).length() > 256) {
                    throw new IllegalArgumentException("Invalid input value");
                }
                if (field.equals("sourceNames")) {
                    String label = (String) value;
                    if (label.trim().isEmpty() || label.length() > 60) {
                        throw new IllegalArgumentException("Invalid input name");
                    }
                    for (int index = 0; index < label.length(); index += 1) {
                        if (Character.isISOControl(label.charAt(index))
                                || Character.getType(label.charAt(index)) == Character.FORMAT) {
                            throw new IllegalArgumentException("Invalid input name");
                        }
                    }
                }
                // sourceDevices values must be one of these five device kinds.
                if (field.equals("sourceDevices") && !Arrays.asList(
                        "playstation", "switch", "xbox", "appletv", "computer").contains(value)) {
                    throw new IllegalArgumentException("Invalid device");
                }
            }
        }
        // The profile is also passed to DesktopExtras.validate before effects is checked.
        DesktopExtras.validate(profile);
        Object effects = profile.get("effects");
        // effects must be exactly "auto", "smooth" or "full", the values that reduced handles.
        if (!(effects instanceof String)
                || !Arrays.asList("auto", "smooth", "full").contains(effects)) {
            throw new IllegalArgumentException("Invalid effects");
        }
    }

    /**
     * Accepts a package with at least one dot, a slash, then class characters that may include
     * dots and $. Example: "com.example.app/.Main" passes, "app/.Main" fails for lacking a dot,
     * and keys longer than 256 characters fail.
     */
    public static boolean validKey(String key) {
        return key != null && key.length() <= 256
                && key.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")
                && ComponentName.unflattenFromString(key) != null;
    }

    /**
     * Throws unless 0 < current and 0 ≤ minimum ≤ current. Otherwise the result is true only when
     * current exceeds 34 and either forced is set or minimum exceeds 34. Example: current 40 with
     * minimum 30 gives false unless forced; minimum 35 gives true.
     */
    public static boolean required(long current, long minimum, boolean forced) {
        if (current <= 0 || minimum < 0 || minimum > current) {
            throw new IllegalArgumentException("Invalid release policy");
        }
        return current > 34L && (forced || 34L < minimum);
    }

    /**
     * Plain integer answers, formatted with String.valueOf.
     */
    public static ChildQuestions.Question numeric(String prompt, int answer, Random random) {
        return numeric(prompt, answer, random, String::valueOf);
    }

    /**
     * Builds a four-choice question: the answer plus three distinct wrong values, all passed
     * through format and shuffled with the given random.
     */
    public static ChildQuestions.Question numeric(String prompt, int answer, Random random,
            IntFunction<String> format) {
        // Wrong answers are taken from the numbers near the right one.
        ArrayList<Integer> nearby = new ArrayList<>();
        // Candidates run from answer−6 to answer+6 and never below 0, so there are always at least
        // 6. Example: answer 2 gives 0, 1, 3 … 8, which is 8 candidates.
        for (int candidate = Math.max(0, answer - 6); candidate <= answer + 6; candidate++) {
            if (candidate != answer) nearby.add(candidate);
        }
        Collections.shuffle(nearby, random);
        ArrayList<String> choices = new ArrayList<>();
        choices.add(format.apply(answer));
        for (int index = 0; index < 3; index++) choices.add(format.apply(nearby.get(index)));
        // The correct text is taken before shuffling; indexOf then finds its new position, which
        // works because distinct numbers format to distinct texts here.
        String correct = choices.get(0);
        Collections.shuffle(choices, random);
        return new ChildQuestions.Question(prompt, Collections.unmodifiableList(choices), choices.indexOf(correct));
    }

    /**
     * Returns one quiz question for a grade. Word questions come from WORDS; the rest are
     * arithmetic whose difficulty grows with the level. The same seed, offset, grade and mode
     * always give the same question.
     */
    public static ChildQuestions.Question create(boolean words, int grade, long seed, int offset) {
        // Seeded by offset plus seed, so each offset gets its own numbers and shuffle.
        Random random = new Random(offset + seed);
        // Grades outside 1 to 6 are clamped, so 0 acts as 1 and 9 as 6.
        int level = Math.max(1, Math.min(6, grade));
        if (words) {
            String[] bank = WORDS[level - 1];
            // A separate Random on the seed alone fixes the starting question, so stepping the
            // offset walks through the bank in order.
            int start = new Random(seed).nextInt(bank.length);
            // floorMod keeps the index in range for negative offsets too: start 0 with offset −1
            // picks the last question.
            String[] parts = bank[Math.floorMod(start + offset, bank.length)].split("\\|");
            // Elements 1 to 4 are the answers, and the first of them is the correct one.
            ArrayList<String> choices = new ArrayList<>(Arrays.asList(parts).subList(1, 5));
            String correct = choices.get(0);
            Collections.shuffle(choices, random);
            return new ChildQuestions.Question(parts[0], Collections.unmodifiableList(choices),
                    choices.indexOf(correct));
        }
        // The seed picks the kind of sum; the offset moves on to the next kind.
        int kind = Math.floorMod(new Random(seed).nextInt(3) + offset, 3);
        // first and second lie in 2..9 and third in 2..6.
        int first = random.nextInt(8) + 2;
        int second = random.nextInt(8) + 2;
        int third = random.nextInt(5) + 2;
        switch (level) {
            case 1:
                // Example: first 3, second 5 gives "3 + 5 = ?" with answer 8. In the next line
                // Java adds first + second before appending text, so the prompt is "8 − 3 = ?"
                // with answer 5.
                if (kind == 0) return numeric(first + " + " + second + " = ?", first + second, random);
                if (kind == 1) return numeric(first + second + " \u2212 " + first + " = ?", second, random);
                return numeric("? + " + first + " = " + (first + second), second, random);
            case 2: {
                if (kind == 0) {
                    // Example: first 3, second 5 gives left 15 and right 20, so the prompt is "18
                    // + 21 = ?" with answer 39, which is 15 + 20 + 4.
                    int left = first * 5;
                    int right = second * 4;
                    return numeric(left + 3 + " + " + (right + 1) + " = ?", left + right + 4, random);
                }
                if (kind == 1) return numeric(first + " \u00d7 " + second + " = ?", first * second, random);
                // The dividend is first × second, so the division always comes out even and the
                // answer is second.
                return numeric(first * second + " \u00f7 " + first + " = ?", second, random);
            }
            case 3: {
                if (kind == 0) {
                    // Example: first 2, second 3 gives left 26 and right 21, so the prompt is "226
                    // − 121 = ?" and the answer is 26 + 100 − 21 = 105.
                    int left = first * 13;
                    int right = second * 7;
                    return numeric(left + 200 + " \u2212 " + (right + 100) + " = ?", left + 100 - right, random);
                }
                if (kind == 1) {
                    int left = first * 3 + 12;
                    return numeric(left + " \u00d7 " + second + " = ?", left * second, random);
                }
                // Both sums are multiples of first. Example: first 2, second 3, third 4 gives "(6
                // + 8) ÷ 2 = ?" with answer 7.
                return numeric("(" + first * second + " + " + first * third + ") \u00f7 " + first + " = ?",
                        second + third, random);
            }
            case 4: {
                if (kind == 0) {
                    // Factors range from 14 to 21. Example: first 2, second 3 gives "14 × 15 = ?"
                    // with answer 210.
                    int left = first + 12;
                    int right = second + 12;
                    return numeric(left + " \u00d7 " + right + " = ?", left * right, random);
                }
                if (kind == 1) {
                    int left = first + 10;
                    int right = second + 10;
                    return numeric(left * right + " \u00f7 " + left + " = ?", right, random);
                }
                // Values are hundredths shown as decimals. Example: first 3, second 4 gives "0.36
                // + 0.2 = ?" with answer 56, shown as "0.56", and every choice is formatted the
                // same way.
                int left = first * 12;
                int right = second * 5;
                return numeric(decimal(left) + " + " + decimal(right) + " = ?", left + right, random,
                        Lunar::decimal);
            }
            case 5: {
                if (kind == 0) {
                    // Example: first 3, second 4 gives "0.3 × 0.4 = ?". The product 12 hundredths
                    // is shown as "0.12".
                    return numeric(decimal(first * 10) + " \u00d7 " + decimal(second * 10) + " = ?",
                            first * second, random, Lunar::decimal);
                }
                if (kind == 1) {
                    // second/6 equals 2·second/12. Example: first 3, second 4 gives "3/12 + 4/6 =
                    // ?" with answer "11/12".
                    return numeric(first + "/12 + " + second + "/6 = ?", second * 2 + first, random,
                            value -> value + "/12");
                }
                // Dividing by 0.1 multiplies by ten. Example: "(0.3 + 0.4) ÷ 0.1 = ?" has the
                // whole-number answer 7.
                return numeric("(" + decimal(first * 10) + " + " + decimal(second * 10) + ") \u00f7 0.1 = ?",
                        first + second, random);
            }
            default: {
                if (kind == 0) {
                    // The denominators multiply to 60. Example: first 3, second 4 gives "3/12 ×
                    // 4/5 = ?" with answer "12/60".
                    return numeric(first + "/12 \u00d7 " + second + "/5 = ?", first * second, random,
                            value -> value + "/60");
                }
                if (kind == 1) {
                    // first·20 × second·5% works out to first·second. Example: "60 × 20% = ?" with
                    // answer 12.
                    return numeric(first * 20 + " \u00d7 " + second * 5 + "% = ?", first * second, random);
                }
                // first/12 ÷ second/6 is first/(2·second). Example: first 3, second 4 gives "3/12
                // ÷ 4/6 = ?" with answer "3/8".
                int denominator = second * 2;
                return numeric(first + "/12 \u00f7 " + second + "/6 = ?", first, random,
                        value -> value + "/" + denominator);
            }
        }
    }

    /**
     * The size is in sp, the default unit of setTextSize(float); kerning is turned on through the
     * font features.
     */
    public static TextView text(Context context, String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setFontFeatureSettings("kern");
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return view;
    }

    /**
     * Returns the app details settings intent for the package only when some activity resolves it,
     * otherwise null.
     */
    public static Intent appInfo(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null
                ? null : intent;
    }

    // Five-tap box blur of a 48x27 image, along its rows or its columns.
    public static int[] boxBlur(int[] pixels, boolean horizontal) {
        // Writes into a new array, so the input is left unchanged; the caller runs this once per
        // direction for a two-pass blur.
        int[] blurred = new int[pixels.length];
        // The image is stored row by row, 48 pixels wide and 27 rows high. Horizontal passes walk
        // 27 rows of 48 pixels, vertical passes 48 columns of 27.
        int lines = horizontal ? 27 : 48;
        int length = horizontal ? 48 : 27;
        for (int line = 0; line < lines; line++) {
            for (int position = 0; position < length; position++) {
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int step = -2; step <= 2; step++) {
                    // Samples past an edge repeat the edge pixel: position 0 reads indices 0, 0,
                    // 0, 1, 2.
                    int sample = Math.max(0, Math.min(length - 1, position + step));
                    int color = horizontal ? pixels[line * 48 + sample] : pixels[sample * 48 + line];
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                }
                // Color.rgb makes every output pixel opaque, and integer division rounds each
                // channel average down.
                blurred[horizontal ? line * 48 + position : position * 48 + line] =
                        Color.rgb(red / 5, green / 5, blue / 5);
            }
        }
        return blurred;
    }

    /**
     * Builds a flat rounded button with a raised look; dark picks the alternate color set.
     */
    public static Button button(Context context, String text, boolean dark) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14.0F);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(dark ? -9 : -14343358);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 8), 0, dp(context, 8), dp(context, 2));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // A StateListDrawable uses the first state that matches, so focused wins over selected and
        // pressed, and the empty state set last is the default.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                raised(context, dark ? -11912854 : -988417, -10206244, 10));
        background.addState(new int[]{android.R.attr.state_selected}, raised(context, -1310803, -5714858, 10));
        background.addState(new int[]{android.R.attr.state_pressed},
                raised(context, dark ? -12569516 : -1181735, dark ? -14343358 : -1711657, 10));
        background.addState(new int[0], raised(context, dark ? -14343358 : -1, dark ? -15658974 : -1711657, 10));
        button.setBackground(background);
        // Removing the state list animator drops the platform's elevation animation on press.
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Lists launchable activities of other installed apps, keyed by flattened short component
     * name. This app's own package and any disabled or unexported activity are left out.
     */
    public static LinkedHashMap<String, ResolveInfo> catalog(Context context) {
        LinkedHashMap<String, ResolveInfo> apps = new LinkedHashMap<>();
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo info : context.getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                ActivityInfo activity = info.activityInfo;
                if (activity != null && activity.enabled && activity.exported
                        && !activity.packageName.equals(context.getPackageName())) {
                    // Leanback activities are queried first and putIfAbsent keeps them, so an
                    // activity in both categories keeps its leanback entry and position.
                    apps.putIfAbsent(new ComponentName(activity.packageName, activity.name).flattenToShortString(),
                            info);
                }
            }
        }
        return apps;
    }

    /**
     * Rounds to the nearest integer and clamps to 0..255: −3.2 gives 0, 300 gives 255, 127.5 gives
     * 128.
     */
    public static int clamp(float value) {
        return value < 0.0F ? 0 : value > 255.0F ? 255 : Math.round(value);
    }

    // Hundredths as plain text without trailing zeros.
    public static String decimal(int hundredths) {
        // Examples: 150 gives "1.5", 200 gives "2", 5 gives "0.05". Zero is built directly as "0"
        // instead of going through stripTrailingZeros.
        BigDecimal value = BigDecimal.valueOf(hundredths, 2);
        return (value.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : value.stripTrailingZeros())
                .toPlainString();
    }

    /**
     * Converts dp to pixels by rounding value × density: 8 dp at density 2.0 is 16 px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first file whose name matches exactly, or null.
     */
    public static File find(List<File> files, String name) {
        for (File file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Appends a header row (badge, brand title taking the spare width, then a small settings
     * label) and a 1 dp divider 13 dp below it.
     */
    public static void header(LinearLayout layout) {
        Context context = layout.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text(context, "\u25b6", 16, -3212713, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(shape(context, -14343358, -14343358, 8, 0));
        row.addView(badge, new LinearLayout.LayoutParams(dp(context, 28), dp(context, 26)));
        TextView brand = text(context, context.getString(R.string.child_lock_brand), 17, -14343358, true);
        ViewGroup.MarginLayoutParams brandParams = new LinearLayout.LayoutParams(0, dp(context, 32), 1.0F);
        brandParams.setMarginStart(dp(context, 10));
        brand.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(brand, brandParams);
        row.addView(text(context, context.getString(R.string.child_lock_parent_settings), 11, -10133125, true));
        layout.addView(row);
        View divider = new View(context);
        divider.setBackgroundColor(-1711657);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1));
        dividerParams.topMargin = dp(context, 13);
        layout.addView(divider, dividerParams);
    }

    /**
     * Lists up to 100 image files in dir, sorted by name. A file counts only if its extension
     * matches case-insensitively and its size is between 1 byte and 10 MiB (10,485,760 bytes). An
     * unreadable directory gives an empty list.
     */
    public static ArrayList<File> images(File dir) {
        ArrayList<File> images = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return images;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isFile() && file.length() > 0L && file.length() <= 10485760L
                    && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp"))) {
                images.add(file);
                if (images.size() == 100) {
                    return images;
                }
            }
        }
        return images;
    }

    /**
     * Returns a copy of the state document, or an empty object when it cannot be read.
     */
    public static synchronized JSONObject inputSettings(Context context) {
        try {
            return load(context.getFilesDir());
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Uses the plain action intent when a real handler resolves it. When none resolves, or the
     * handler's class name contains "CTSDummy", it tries vendorIntent and otherwise still returns
     * the plain intent.
     */
    public static Intent intent(Context context, String action) {
        PackageManager packages = context.getPackageManager();
        Intent intent = new Intent(action);
        ResolveInfo info = packages.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && !info.activityInfo.name.contains("CTSDummy")) {
            return intent;
        }
        Intent vendor = vendorIntent(context);
        return vendor != null ? vendor : intent;
    }

    /**
     * Converts a calendar date to a day number. Example: 1 January 2000 gives shift 1, shiftedYear
     * 6799, days 2481942, julian 2483641, withoutCenturies 2483574, and a result of 2451545.
     */
    public static long jdFromDate(int day, int month, int year) {
        int shift = (14 - month) / 12;
        long shiftedYear = year + 4800 - shift;
        long days = 365L * shiftedYear + (((shift * 12 + month - 3) * 153 + 2) / 5 + day);
        long julian = shiftedYear / 4L + days;
        long withoutCenturies = julian - shiftedYear / 100L;
        long gregorian = shiftedYear / 400L + withoutCenturies - 32045L;
        // Dates before the Gregorian reform use the Julian calendar.
        return gregorian < 2299161L ? julian - 32083L : gregorian;
    }

    /**
     * Maps each passthrough TV input id to its tidied label. A device without the service, or one
     * where the manager throws, yields an empty map.
     */
    public static LinkedHashMap<String, String> list(Context context) {
        LinkedHashMap<String, String> inputs = new LinkedHashMap<>();
        try {
            TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
            if (manager != null) {
                for (TvInputInfo info : manager.getTvInputList()) {
                    if (info.isPassthroughInput()) {
                        inputs.put(info.getId(), Shamsi.tidy(info.loadLabel(context)));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Without the TV input service there are no inputs to list.
        }
        return inputs;
    }

    /**
     * Estimates which lunation falls near the end of the year, takes that new-moon day, and steps
     * back one lunation when the sun-longitude sector on that day is 9 or more. Returns a day
     * number on the same scale as jdFromDate.
     */
    public static long lunarMonth11(int year, double timeZone) {
        int lunation = (int) Math.floor((jdFromDate(31, 12, year) - 2415021L) / 29.530588853);
        long newMoon = newMoonDay(lunation, timeZone);
        if (sunLongitude(newMoon, timeZone) >= 9) {
            lunation--;
            newMoon = newMoonDay(lunation, timeZone);
        }
        return newMoon;
    }

    /**
     * Computes the day of new moon number k. Mean terms grow with k and with powers of t, and
     * periodic sine corrections are added to them; 0.017453… is π/180, and its double and triple
     * multiply doubled and tripled angles. The result is shifted by timeZone hours over 24, offset
     * by half a day and floored to a whole day.
     */
    public static long newMoonDay(int lunation, double timeZone) {
        double k = lunation;
        double t = k / 1236.85;
        double t2 = t * t;
        double t3 = t2 * t;
        double mean = Math.sin((132.87 * t + 166.56 - 0.009173 * t2) * 0.017453292519943295) * 0.00033
                + (0.0001178 * t2 + (29.53058868 * k + 2.41502075933E06) - 1.55e-07 * t3);
        double sunAnomaly = 29.10535608 * k + 359.2242 - 3.33e-05 * t2 - 3.47e-06 * t3;
        double moonAnomaly = 1.236e-05 * t3 + (0.0107306 * t2 + (385.81691806 * k + 306.0253));
        double latitude = k * 390.67050646 + 21.2964 - 0.0016528 * t2 - 2.39e-06 * t3;
        double sunTerm = Math.sin(sunAnomaly * 0.017453292519943295) * (0.1734 - 0.000393 * t);
        double moonTerms = Math.sin(0.03490658503988659 * sunAnomaly) * 0.0021 + sunTerm
                - Math.sin(moonAnomaly * 0.017453292519943295) * 0.4068;
        double moonTerms2 = Math.sin(0.03490658503988659 * moonAnomaly) * 0.0161 + moonTerms
                - Math.sin(0.05235987755982989 * moonAnomaly) * 0.0004;
        double latitudeTerms = Math.sin(0.03490658503988659 * latitude) * 0.0104 + moonTerms2
                - Math.sin((sunAnomaly + moonAnomaly) * 0.017453292519943295) * 0.0051
                - Math.sin((sunAnomaly - moonAnomaly) * 0.017453292519943295) * 0.0074;
        double doubleLatitude = latitude * 2.0;
        double mixedTerms = Math.sin((doubleLatitude + sunAnomaly) * 0.017453292519943295) * 0.0004
                + latitudeTerms
                - Math.sin((doubleLatitude - sunAnomaly) * 0.017453292519943295) * 0.0004
                - Math.sin((doubleLatitude + moonAnomaly) * 0.017453292519943295) * 0.0006;
        double latitudeMoonTerm = Math.sin((doubleLatitude - moonAnomaly) * 0.017453292519943295) * 0.001;
        return (long) Math.floor(timeZone / 24.0 + (mean
                + (Math.sin((moonAnomaly * 2.0 + sunAnomaly) * 0.017453292519943295) * 0.0005
                + latitudeMoonTerm + mixedTerms) - (t < -11.0
                ? t2 * 0.0002261 + (0.000839 * t + 0.001) - 8.45e-06 * t3 - t * 8.1e-08 * t3
                : t2 * 0.000262 + (t * 0.000265 + -0.000278)) + 0.5));
    }

    /**
     * Creates the vertical page container with fixed padding in dp.
     */
    public static LinearLayout page(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(-521);
        layout.setPadding(dp(context, 36), dp(context, 20), dp(context, 36), dp(context, 14));
        return layout;
    }

    /**
     * In "sequential" mode it returns the image after current, wrapping around, so [a, b, c] with
     * c gives a, and an unknown current gives the first image. Otherwise it picks at random,
     * avoiding current when there is more than one choice. An empty list gives null.
     */
    public static File pick(List<File> images, String current, String mode, Random random) {
        File picked = null;
        if ("sequential".equals(mode)) {
            if (!images.isEmpty()) {
                for (int index = 0; index < images.size(); index++) {
                    if (images.get(index).getName().equals(current)) {
                        return images.get((index + 1) % images.size());
                    }
                }
                return images.get(0);
            }
        } else {
            ArrayList<File> choices = new ArrayList<>(images);
            if (choices.size() > 1) {
                choices.removeIf(file -> file.getName().equals(current));
            }
            if (!choices.isEmpty()) {
                picked = choices.get(random.nextInt(choices.size()));
            }
        }
        return picked;
    }

    /**
     * Stacks a full edge-colored shape under the fill shape inset 3 dp from the bottom, so the
     * edge shows as a 3 dp strip beneath the fill.
     */
    public static LayerDrawable raised(Context context, int fill, int edge, int radius) {
        Drawable[] layers = {shape(context, edge, edge, radius, 0), shape(context, fill, edge, radius, 1)};
        LayerDrawable drawable = new LayerDrawable(layers);
        drawable.setLayerInset(1, 0, 0, 0, dp(context, 3));
        return drawable;
    }

    /**
     * Returns the grade clamped to 1..6, falling back to math_level, then word_level, then 3.
     * Example: no grade with math_level 8 stores and returns 6. An out-of-range stored grade is
     * clamped but not rewritten.
     */
    public static int read(SharedPreferences preferences) {
        int grade = preferences.getInt("grade", -1);
        int mathLevel = preferences.getInt("math_level", -1);
        int wordLevel = preferences.getInt("word_level", -1);
        if (grade == -1) {
            if (mathLevel != -1) {
                grade = mathLevel;
            } else if (wordLevel != -1) {
                grade = wordLevel;
            } else {
                grade = 3;
            }
        }
        int result = Math.max(1, Math.min(6, grade));
        if (!preferences.contains("grade")) {
            preferences.edit().putInt("grade", result).apply();
        }
        return result;
    }

    /**
     * Keeps only the files named in chosen under key. With no entry for key, or when no file
     * matches, all files are returned.
     */
    public static List<File> select(List<File> files, Map<String, Set<String>> chosen, String key) {
        Set<String> names = chosen.get(key);
        if (names == null) {
            return files;
        }
        ArrayList<File> selected = new ArrayList<>();
        for (File file : files) {
            if (names.contains(file.getName())) {
                selected.add(file);
            }
        }
        return !selected.isEmpty() ? selected : files;
    }

    /**
     * Corner radius and stroke width are in dp; a stroke of 0 adds no outline.
     */
    public static GradientDrawable shape(Context context, int color, int strokeColor, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) {
            drawable.setStroke(dp(context, stroke), strokeColor);
        }
        return drawable;
    }

    /**
     * Collects the array's strings in order; duplicates collapse to their first position.
     */
    public static LinkedHashSet<String> strings(JSONArray array) throws JSONException {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (int index = 0; index < array.length(); index++) {
            values.add(array.getString(index));
        }
        return values;
    }

    /**
     * Uses the computed rise and set values when both coordinates parse and Sky.riseAndSet returns
     * a result. Blank or unparsable coordinates, or a null result, give the fixed pair 420 and
     * 1110.
     */
    public static int[] sun(LocalDate date, String latitude, String longitude, ZoneId zone) {
        int[] times = null;
        try {
            if (!latitude.trim().isEmpty() && !longitude.trim().isEmpty()) {
                times = Sky.riseAndSet(date, Double.parseDouble(latitude.trim()),
                        Double.parseDouble(longitude.trim()), zone);
            }
        } catch (NumberFormatException ignored) {
            // Unreadable coordinates fall back to the default times.
        }
        return times == null ? new int[]{420, 1110} : times;
    }

    /**
     * Returns the sun's longitude on the given day as a sector from 0 to 11. The angle in radians
     * is reduced into [0, 2π) and multiplied by 6/π, so each sector is π/6; for example π/2 gives
     * 3.
     */
    public static int sunLongitude(long dayNumber, double timeZone) {
        double t = (dayNumber - 2.4515455E06 - timeZone / 24.0) / 36525.0;
        double t2 = t * t;
        double anomaly = 35999.0503 * t + 357.5291 - 0.0001559 * t2 - 4.8e-07 * t * t2;
        double center = Math.sin(anomaly * 0.017453292519943295) * (1.9146 - 0.004817 * t - t2 * 1.4e-05);
        double center2 = Math.sin(0.03490658503988659 * anomaly) * (0.019993 - t * 0.000101);
        double longitude = (Math.sin(0.05235987755982989 * anomaly) * 0.00029 + center2 + center
                + (0.0003032 * t2 + (36000.76983 * t + 280.46645))) * 0.017453292519943295;
        return (int) Math.floor((longitude - Math.floor(longitude / 6.283185307179586) * 6.283185307179586)
                / Math.PI * 6.0);
    }

    /**
     * Returns an intent for the first component in the resource list whose package is installed.
     * Entries that do not parse are skipped, and null is returned when none fits; only the package
     * is checked, not the activity.
     */
    public static Intent vendorIntent(Context context) {
        PackageManager packages = context.getPackageManager();
        String[] components = context.getResources().getStringArray(R.array.settings_fallback_components);
        for (String flattened : components) {
            ComponentName name = ComponentName.unflattenFromString(flattened);
            if (name != null) {
                try {
                    packages.getPackageInfo(name.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException error) {
                    continue;
                }
                return new Intent().setComponent(name);
            }
        }
        return null;
    }
}
