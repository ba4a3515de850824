// Stand-in (stubs/): the TV vendor's source provider, for runs and tests of vendor sources.
package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TV vendor's source provider that CoocaaSources reads and
 * MainActivityDeferredActions.GotoSource calls: the source list (content://.../system/source_list,
 * columns sourceName, sourceIndex, displayName) and the "METHOD_GOTO_SOURCE" call, which switches
 * to a listed source and answers ret=true (ret=false for a source it does not have). A source is
 * "NAME:INDEX[:DISPLAY NAME]", e.g. "HDMI:5:HDMI 1,AV:2,VOD:9:Apps". {@link Provider#install}
 * puts it in place of the TV's under both of its authorities.
 *
 * <p>Alone: {@code java -cp target/test-classes stubs.VendorSources "HDMI:5:HDMI 1,AV:2" HDMI} lists
 * the sources and switches to the named one.
 */
public final class VendorSources {
    public final List<String[]> sources = new ArrayList<>();
    /** The source switched to last ("name:index"), null before any switch. */
    public String current;

    public VendorSources(String spec) {
        for (String part : spec.split(",")) {
            if (part.trim().isEmpty()) continue;
            String[] s = part.split(":", 3);
            sources.add(new String[] {s[0].trim(), s[1].trim(), s.length > 2 ? s[2].trim() : null});
        }
    }

    /** Switches to the source of this name and index; false when the TV has no such source. */
    public boolean gotoSource(String name, int index) {
        for (String[] s : sources) {
            if (s[0].equals(name) && Integer.parseInt(s[1]) == index) {
                current = name + ":" + index;
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        VendorSources tv = new VendorSources(args.length > 0 ? args[0] : "");
        for (String[] s : tv.sources) System.out.println(s[0] + " " + s[1] + " " + (s[2] == null ? "" : s[2]));
        for (int i = 1; i < args.length; i++) {
            for (String[] s : tv.sources) if (s[0].equals(args[i])) tv.gotoSource(s[0], Integer.parseInt(s[1]));
            System.out.println("source " + tv.current);
        }
    }

    /** The provider the app's ContentResolver reaches. */
    public static final class Provider extends android.content.ContentProvider {
        public VendorSources tv;

        /** Registers these sources under the TV's list and method authorities. */
        public static Provider install(String spec) {
            Provider provider = org.robolectric.Robolectric.buildContentProvider(Provider.class)
                    .create("com.skyworth.tv.provider").get();
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.skyworth.tv.sdk.provider", provider);
            provider.tv = new VendorSources(spec);
            return provider;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            if (!"/system/source_list".equals(uri.getPath())) return null;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[] {"sourceName", "sourceIndex", "displayName"});
            for (String[] s : tv.sources) cursor.addRow(new Object[] {s[0], Integer.parseInt(s[1]), s[2]});
            return cursor;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            if (!"METHOD_GOTO_SOURCE".equals(method)) return null;
            android.os.Bundle result = new android.os.Bundle();
            result.putBoolean("ret", tv.gotoSource(extras.getString("name"), extras.getInt("index", -1)));
            return result;
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) { return 0; }
    }
}
