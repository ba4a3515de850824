package com.daldano.tv;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperCache {
    static final String DEFAULT_URL = "https://api.screensaver.example/tv/wallpaper";
    static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    static final int MAX_ITEM_BYTES = 8 * 1024 * 1024;
    static final int MAX_ITEMS = 100;

    public final File directory;
    public final AtomicFile manifest;
    public final String endpoint;
    public String etag = "";
    public final ArrayList<String> retained = new ArrayList<>();
    /** The playlist last read or saved, in order; pick() walks it. */
    public final ArrayList<String> urls = new ArrayList<>();

    public WallpaperCache(File directory) {
        this.directory = directory;
        endpoint = DEFAULT_URL;
        manifest = new AtomicFile(new File(directory, "playlist.json"));
        directory.mkdirs();
    }

    public static void write(AtomicFile file, byte[] data) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(data);
            file.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial file and leaves the previous contents in place.
            if (stream != null) file.failWrite(stream);
            throw e;
        }
    }

    public byte[] policy() throws IOException {
        try {
            return new AtomicFile(new File(directory, "traffic.properties")).readFully();
        } catch (FileNotFoundException e) {
            // No policy saved yet.
            return null;
        }
    }

    public void savePolicy(TrafficProperties policy) throws IOException {
        AtomicFile file = new AtomicFile(new File(directory, "traffic.properties"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ((Properties) policy.content).store(stream, null);
        write(file, stream.toByteArray());
    }

    // Deletes the least recently used images until the cache fits its size limit.
    public void prune() {
        File[] files = directory.listFiles((d, name) -> name.endsWith(".img"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        for (File f : files) {
            // Files are sorted oldest first, so the oldest go first; for example 70 MiB in total
            // loses a 10 MiB oldest file and stops at 60 MiB.
            if (total <= MAX_TOTAL_BYTES || !f.isFile()) continue;
            total -= f.length();
            new AtomicFile(f).delete();
        }
    }

    public boolean needsReplacement(int additionalBytes) {
        File[] files = directory.listFiles((d, name) -> name.endsWith(".img"));
        // Full either by bytes or by count, so 100 files count as full even when they are small.
        return used() + additionalBytes > MAX_TOTAL_BYTES
            || files != null && files.length >= MAX_ITEMS;
    }

    public long used() {
        File[] files = directory.listFiles((d, name) -> name.endsWith(".img"));
        long total = 0;
        if (files != null) for (File f : files) total += f.length();
        return total;
    }

    public byte[] read(String url) throws IOException, NoSuchAlgorithmException {
        File f = file(url);
        // A missing file or one above 8 MiB gives null, the same as a cache miss.
        if (!f.isFile() || f.length() > MAX_ITEM_BYTES) return null;
        byte[] data = new AtomicFile(f).readFully();
        // Marks the image as recently used for pruning.
        f.setLastModified(System.currentTimeMillis());
        return data;
    }

    public boolean store(String url, byte[] data, String keep, boolean canEvict) throws IOException, NoSuchAlgorithmException {
        // && binds tighter than ||, so an item larger than read() serves is always refused, and
        // a full cache refuses only when eviction is not allowed.
        if (data.length > MAX_ITEM_BYTES || needsReplacement(data.length) && !canEvict) return false;
        File[] files = directory.listFiles((d, name) -> name.endsWith(".img"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long reclaimable = 0;
            for (File file : files) if (!file.equals(file(keep))) reclaimable += file.length();
            // Checks before deleting anything: if freeing every file except keep would still not
            // make room, nothing is evicted.
            if (used() + data.length - reclaimable > MAX_TOTAL_BYTES) return false;
            for (File file : files) {
                // Deletes oldest first, stopping once the count and byte limits both allow the new
                // item; needsReplacement lists the directory again each time, so it sees earlier
                // deletions, and the keep file is never removed.
                if (!needsReplacement(data.length) || file.equals(file(keep))) continue;
                new AtomicFile(file).delete();
            }
        }
        AtomicFile f = new AtomicFile(file(url));
        write(f, data);
        if (!retained.contains(url)) retained.add(url);
        return true;
    }

    public JSONObject state() throws Exception {
        byte[] data = manifest.readFully();
        if (data.length > 512 * 1024) throw new IOException("Manifest too large");
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // A manifest saved for another endpoint throws instead of supplying its etag and URLs.
        if (!endpoint.equals(root.optString("endpoint"))) throw new IOException("Different source");
        etag = root.optString("etag", "");
        JSONArray values = root.optJSONArray("cached");
        // Falls back to the full list when no cached list was saved.
        if (values == null) values = root.optJSONArray("wallpapers");
        if (values != null) for (int index = 0; index < values.length(); index++) {
            String value = values.getJSONObject(index).getString("url");
            if (!retained.contains(value)) retained.add(value);
        }
        return root;
    }

    public void saveState(List<String> wallpapers, long fetchedAt, String selected)
            throws IOException, JSONException, NoSuchAlgorithmException {
        JSONArray array = new JSONArray();
        for (String url : wallpapers) array.put(new JSONObject().put("url", url));
        JSONArray local = new JSONArray();
        // Runs before retained is cleared, so earlier URLs whose images are still on disk are
        // kept.
        for (String url : available(wallpapers)) local.put(new JSONObject().put("url", url));
        retained.clear();
        for (int index = 0; index < local.length(); index++) retained.add(local.getJSONObject(index).getString("url"));
        byte[] data = new JSONObject()
            .put("cached", local)
            .put("etag", etag)
            .put("endpoint", endpoint)
            .put("wallpapers", array)
            .put("fetchedAt", fetchedAt)
            .put("selected", selected)
            .toString()
            .getBytes(StandardCharsets.UTF_8);
        write(manifest, data);
    }

    // The saved playlist as text, or null when none is saved or it cannot be read. Its URLs become
    // the ones pick() walks.
    public String playlist() {
        try {
            JSONObject root = state();
            JSONArray values = root.optJSONArray("wallpapers");
            urls.clear();
            if (values != null) for (int index = 0; index < values.length(); index++) {
                urls.add(values.getJSONObject(index).getString("url"));
            }
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Saves a playlist body as the server sent it ({"wallpapers":[{"url":...}]}) with the images
    // already on disk.
    public void savePlaylist(String body) throws IOException, JSONException, NoSuchAlgorithmException {
        JSONArray values = new JSONObject(body).getJSONArray("wallpapers");
        ArrayList<String> list = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            String value = values.getJSONObject(index).getString("url");
            if (!list.contains(value)) list.add(value);
        }
        saveState(list, System.currentTimeMillis(), "");
        urls.clear();
        urls.addAll(list);
    }

    // The playlist entry after the given one, wrapping around; a value not in the playlist (such
    // as the playlist text itself) gives the first entry, and an empty playlist gives null.
    public String pick(String after) {
        if (urls.isEmpty()) return null;
        return urls.get((urls.indexOf(after) + 1) % urls.size());
    }

    // True when the image of this URL is cached.
    public boolean url(String url) throws NoSuchAlgorithmException {
        return url != null && file(url).isFile();
    }

    // Caches a downloaded image, evicting the oldest ones when the cache is full.
    public void save(String url, byte[] data) throws IOException, NoSuchAlgorithmException {
        store(url, data, url, true);
    }

    // URLs from the given list and from earlier states whose images are on disk.
    public ArrayList<String> available(List<String> wallpapers) throws NoSuchAlgorithmException {
        ArrayList<String> values = new ArrayList<>();
        for (String url : wallpapers) {
            if (file(url).isFile() && !values.contains(url)) values.add(url);
        }
        for (String url : retained) {
            if (file(url).isFile() && !values.contains(url)) values.add(url);
        }
        return values;
    }

    // Cache file named by the SHA-256 hex digest of the URL.
    public File file(String url) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // The mask gives 0–255, so each of the 32 digest bytes becomes two digits: 64 characters
        // in all.
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(directory, name + ".img");
    }
}
