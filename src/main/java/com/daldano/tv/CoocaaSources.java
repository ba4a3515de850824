/*
 * Reads the TV's input-source list from a system content provider and returns it as Source
 * objects, sorted by the provider's source index. Rows with a null sourceName are skipped, and a
 * missing or empty displayName falls back to the name.
 */
package com.daldano.tv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class CoocaaSources {
    public static final String[] COLUMNS = {"sourceName", "sourceIndex", "displayName"};
    public static final Uri LIST = Uri.parse("content://com.skyworth.tv.provider/system/source_list");
    public static final Uri METHOD = Uri.parse("content://com.skyworth.tv.sdk.provider/method");

    public static List<Source> list(Context context) {
        ArrayList<Source> sources = new ArrayList<>();
        try {
            // query may return null when no provider answers; the loop is then skipped and the
            // list stays empty.
            Cursor cursor = context.getContentResolver().query(LIST, COLUMNS, null, null, null);
            try {
                while (cursor != null) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    String name = cursor.getString(0);
                    String label = cursor.getString(2);
                    if (name != null) {
                        sources.add(new Source(cursor.getInt(1), name, (label == null || label.isEmpty()) ? name : label));
                    }
                }
            } catch (Throwable e) {
                // Closes the cursor and attaches any close failure to the original exception
                // before rethrowing, as try-with-resources would.
                try {
                    cursor.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the query, the iteration or the close yields an empty list
            // rather than a partial one.
            return Collections.emptyList();
        }
        sources.sort(Comparator.comparingInt(source -> source.index));
        return sources;
    }

    /**
     * index is the provider's sourceIndex; label is the text shown to the user, never null when
     * name is not.
     */
    public static final class Source {
        public final int index;
        public final String label;
        public final String name;

        public Source(int index, String name, String label) {
            this.name = name;
            this.index = index;
            this.label = label;
        }
    }
}
