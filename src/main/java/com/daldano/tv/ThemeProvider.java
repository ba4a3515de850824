/*
 * Exposes a fixed set of files under the app's external files directory to other apps:
 * config.json, wallpaper.jpg, theme_revision, and images or captions.txt inside wallpapers. Each
 * single-file access goes through file(), which maps the URI path to one of these names or throws
 * FileNotFoundException. delete can also clear every wallpapers image at once, and call returns
 * config.json as Base64. query, insert, update and getType do nothing and return null or 0.
 */
package com.daldano.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class ThemeProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] p, String w, String[] a, String s) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override
    public final int update(Uri u, ContentValues v, String w, String[] s) {
        return 0;
    }

    /**
     * A URI whose lone segment is wallpapers removes only the image files there, leaving
     * captions.txt, and returns how many went; other URIs delete one file and return 1 or 0.
     */
    @Override
    public final int delete(Uri uri, String w, String[] a) {
        File root = getContext().getExternalFilesDir(null);
        if (root != null) {
            List<String> p = uri.getPathSegments();
            if (p != null && p.size() == 1 && "wallpapers".equals(p.get(0))) {
                File[] files = new File(root, "wallpapers").listFiles((d, n) -> ThemeFiles.collectionImage(n));
                int deleted = 0;
                if (files != null) for (File file : files) if (file.delete()) deleted++;
                return deleted;
            }
        }
        // Also reached when the directory is unavailable; file() then throws and the result is 0.
        try {
            return file(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException ignored) {
            return 0;
        }
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        // Any mode containing w, such as "rw" or "wt", opens write-only, creating the file if
        // absent and truncating it.
        int m = mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, m);
    }

    @Override public final Bundle call(String method, String arg, Bundle extras) {
        if (!"read_config".equals(method)) return super.call(method, arg, extras);
        // Throws SecurityException unless the caller, or this app itself, holds
        // WRITE_SECURE_SETTINGS.
        getContext().enforceCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS", "Read launcher configuration");
        try {
            File root = getContext().getExternalFilesDir(null);
            if (root == null) throw new IOException("External files unavailable");
            File config = new File(root, "config.json");
            // length() is 0 for a missing file, so a missing config passes here and becomes an
            // empty Base64 string; a file over 1048576 bytes ends in IllegalStateException.
            if (config.length() > 1048576) throw new IOException("Config too large");
            byte[] data = config.exists() ? Files.readAllBytes(config.toPath()) : new byte[0];
            Bundle result = new Bundle();
            result.putString("config_base64", Base64.encodeToString(data, Base64.NO_WRAP));
            return result;
        } catch (IOException e) { throw new IllegalStateException("Cannot read launcher configuration", e); }
    }

    public final File file(Uri uri) throws FileNotFoundException {
        List<String> p = uri.getPathSegments();
        String path = null;
        if (p != null && p.size() == 1) {
            String name = p.get(0);
            if ("config.json".equals(name) || "wallpaper.jpg".equals(name) || "theme_revision".equals(name)) path = name;
        } else if (p != null && p.size() == 2 && "wallpapers".equals(p.get(0))
                && (ThemeFiles.collectionImage(p.get(1)) || "captions.txt".equals(p.get(1)))) path = "wallpapers/" + p.get(1);
        File root = getContext().getExternalFilesDir(null);
        if (root == null || path == null) throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(root, path);
        File parent = f.getParentFile();
        // Creates the wallpapers directory on demand, so even a delete through this path can leave
        // it behind.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new FileNotFoundException(String.valueOf(uri));
        return f;
    }
}
