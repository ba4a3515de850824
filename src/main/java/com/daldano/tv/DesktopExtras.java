/*
 * Checks a desktop configuration before it is kept, and holds a shared cache for app artwork that
 * is bounded by bytes. validate walks the optional folders and images objects, calling name for
 * each folder name and bytes for each image. It throws IllegalArgumentException or JSONException
 * at the first broken rule, so a config either passes whole or not at all.
 */
package com.daldano.tv;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DesktopExtras {
    /** Bitmap cache sized by the bytes each bitmap allocates. */
    public static final class ArtCacheHolder extends LruCache<String, Bitmap> {
        public ArtCacheHolder(int maxSize) {
            super(maxSize);
        }
        @Override
        public final int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    }
    /**
     * 512 * 1024 = 524,288 bytes. A 320 x 180 bitmap at 4 bytes per pixel allocates 230,400 bytes,
     * so two fit before the least recently used one is evicted.
     */
    public static final ArtCacheHolder images = new ArtCacheHolder(512 * 1024);

    public static byte[] bytes(String value) {
        // 16,384 Base64 characters decode to at most 16,384 / 4 * 3 = 12,288 bytes, which is the
        // ceiling checked again on the decoded bytes below.
        if (value.length() > 16384 || !value.matches("[A-Za-z0-9+/]+={0,2}")) throw new IllegalArgumentException("Invalid image encoding");
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        // JPEG data starts with the FF D8 marker and ends with FF D9, and four bytes is the least
        // that can hold both.
        if (bytes.length < 4 || bytes.length > 12288 || bytes[0] != (byte) 0xff || bytes[1] != (byte) 0xd8 ||
                bytes[bytes.length - 2] != (byte) 0xff || bytes[bytes.length - 1] != (byte) 0xd9) throw new IllegalArgumentException("JPEG required");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions without allocating pixels; a header that can't be
        // parsed leaves them at -1, which the next test refuses.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 320 || options.outHeight > 180) throw new IllegalArgumentException("Image exceeds 320 x 180");
        return bytes;
    }

    public static void name(String name) {
        // The length limit counts the untrimmed text, while callers store the trimmed name.
        if (name.trim().isEmpty() || name.length() > 60) throw new IllegalArgumentException("Invalid folder name");
        for (int index = 0; index < name.length(); index++)
            if (Character.isISOControl(name.charAt(index)) || Character.getType(name.charAt(index)) == Character.FORMAT) throw new IllegalArgumentException("Invalid folder name");
    }

    public static void validate(JSONObject config) throws JSONException {
        JSONObject folders = config.optJSONObject("folders");
        if (config.has("folders") && folders == null) throw new IllegalArgumentException("Invalid folders");
        // Shared by all folders, so an app listed twice, whether in one folder or in two, fails
        // add and is refused.
        Set<String> references = new HashSet<>();
        if (folders != null) {
            if (folders.length() > 30) throw new IllegalArgumentException("Too many folders");
            for (Iterator<String> keys = folders.keys(); keys.hasNext();) {
                String id = keys.next();
                // The 32 lowercase hex digits match the ids FolderNameChange makes from a UUID
                // with its hyphens removed.
                if (id == null || !id.matches("com\\.daldano\\.(?:tv|home)/Folder\\.[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid folder ID");
                JSONObject folder = folders.getJSONObject(id);
                // With exactly two keys and a string name, the other key must be apps, or
                // getJSONArray throws JSONException.
                if (folder.length() != 2 || !(folder.get("name") instanceof String)) throw new IllegalArgumentException("Invalid folder");
                name(folder.getString("name"));
                JSONArray apps = folder.getJSONArray("apps");
                if (apps.length() > 100) throw new IllegalArgumentException("Too many folder apps");
                for (int index = 0; index < apps.length(); index++) {
                    Object reference = apps.get(index);
                    // Refusing components of this package keeps com.daldano.tv folder ids out of
                    // folders, so folders can't nest.
                    if (!(reference instanceof String) || !Lunar.validKey((String) reference) ||
                            ComponentName.unflattenFromString((String) reference).getPackageName().equals("com.daldano.tv") ||
                            !references.add((String) reference)) throw new IllegalArgumentException("Duplicate, nested or invalid folder app");
                }
            }
        }
        JSONObject values = config.optJSONObject("images");
        if (config.has("images") && values == null) throw new IllegalArgumentException("Invalid images");
        if (values != null) {
            if (values.length() > 12) throw new IllegalArgumentException("Too many images");
            int total = 0;
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!Lunar.validKey(key) || !(values.get(key) instanceof String) ||
                        ComponentName.unflattenFromString(key).getPackageName().equals("com.daldano.tv")) throw new IllegalArgumentException("Invalid image app");
                byte[] value = bytes(values.getString(key));
                total += value.length;
                // Two images at the 12,288-byte maximum reach exactly 24,576. The full decode that
                // follows proves each image is readable, and recycle frees its pixels at once.
                if (total > 24576) throw new IllegalArgumentException("Images exceed 24 KiB total");
                Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);
                if (bitmap == null) throw new IllegalArgumentException("Unreadable image");
                bitmap.recycle();
            }
        }
    }
}
