package com.daldano.tv;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements AppAdapter.TileListener {

    public static int lastFocused;
    public static String lastFocusedKey;

    public AppAdapter adapter;
    public View btnLibraryTop;
    public boolean dockRow;
    public String heroArtKey;
    public boolean libraryTopConfigured;
    public boolean moduleCards;
    public int packageSequence;
    public boolean reordering;
    public final HashMap<String, Bitmap> heroArtCache = new HashMap<>();
    public List<Cards.Card> cards = Collections.emptyList();

    /**
     * Rebuilds every tile from installed activities, pinned inputs and folders, then sorts, caps,
     * counts the dock and pads it, in that order.
     */
    public final void reloadTiles() {
        if (reordering) {
            endReorder();
        }
        // Rebuilding the dock can overwrite the remembered focus; keep it and put it back
        // once the rebuild is done.
        String keepKey = lastFocusedKey;
        int keepPosition = lastFocused;
        List<Cards.Card> shownCards = Collections.emptyList();
        heroArtCache.clear();
        heroArtKey = null;
        // Queried once and shared with the card collector and the leanback package set.
        final List<ResolveInfo> leanbackActivities = getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        List<Cards.Card> freshCards;
        if (moduleCards) {
            freshCards = (List<Cards.Card>) Shamsi.run(
                    () -> Cards.collectCards(MainActivity.this, leanbackActivities), shownCards);
        } else {
            freshCards = shownCards;
        }
        cards = freshCards;
        AppAdapter adapter = this.adapter;
        // LinkageError is caught as well, so missing or mismatched classes in the module also
        // switch cards off.
        if (!freshCards.isEmpty() && !Shamsi.broken) {
            Throwable failure = null;
            try {
                shownCards = Cards.shown(cards);
            } catch (Exception e) {
                failure = e;
            } catch (LinkageError e) {
                failure = e;
            }
            if (failure != null) {
                // A failing card module is switched off until the app restarts.
                Shamsi.broken = true;
                try {
                    Log.w("DaldaNoCards", "module cards switched off for this session: " + failure);
                } catch (Exception ignored) {}
            }
        }
        PackageManager packageManager = adapter.ctx.getPackageManager();
        JSONObject settings = Lunar.inputSettings(adapter.ctx);
        JSONObject folders = settings.optJSONObject("folders");
        // Components that live inside a desktop folder
        final Set<String> folderComponents;
        if (folders == null) {
            folderComponents = Collections.emptySet();
        } else {
            HashSet<String> inFolders = new HashSet<>();
            Iterator<String> folderKeys = folders.keys();
            while (folderKeys.hasNext()) {
                JSONArray apps = folders.optJSONObject(folderKeys.next()).optJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    inFolders.add(apps.optString(i));
                }
            }
            folderComponents = inFolders;
        }
        ArrayList<ResolveInfo> activities = new ArrayList<>(leanbackActivities);
        HashSet<String> leanbackPackages = new HashSet<>();
        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                leanbackPackages.add(activityInfo.packageName);
            }
        }
        adapter.leanbackPackages = leanbackPackages;
        File filesDir = adapter.ctx.getFilesDir();
        File libraryFile = new File(filesDir, "library_apps.txt");
        Set<String> libraryApps = Sky.read(new AtomicFile(libraryFile));
        // The library is the saved file plus the preload list.
        HashSet<String> libraryPackages = new HashSet<>(libraryApps);
        libraryPackages.addAll(adapter.libraryPreload);
        Context ctx = adapter.ctx;
        File removedFile = new File(ctx.getFilesDir(), "library_home_removed.txt");
        Set<String> homeRemoved = Sky.read(new AtomicFile(removedFile));
        HashSet<String> removedPackages = new HashSet<>(homeRemoved);
        boolean visibilityMigrated;
        synchronized (Lunar.class) {
            try {
                // Only version 1 counts as migrated. A read failure falls back to the older rule
                // below.
                visibilityMigrated = Lunar.view(ctx.getFilesDir()).optInt("libraryVisibilityVersion") == 1;
            } catch (Exception e) {
                visibilityMigrated = false;
            }
        }
        if (!visibilityMigrated) {
            // Before the visibility version, a package counts as removed from home when all
            // of its catalogued components are hidden.
            Set<String> hiddenComponents;
            synchronized (Lunar.class) {
                try {
                    hiddenComponents = Lunar.strings(Lunar.view(ctx.getFilesDir()).getJSONArray("hidden"));
                } catch (Exception e) {
                    hiddenComponents = Collections.emptySet();
                }
            }
            if (!hiddenComponents.isEmpty()) {
                HashMap<String, Boolean> allHidden = new HashMap<>();
                // A package starts as TRUE and stays so only while every catalogued component is
                // hidden. For example, components A hidden and B visible give FALSE, so that
                // package stays on home.
                for (String component : (Set<String>) Lunar.catalog(ctx).keySet()) {
                    String packageName = ComponentName.unflattenFromString(component).getPackageName();
                    allHidden.put(packageName, allHidden.getOrDefault(packageName, Boolean.TRUE)
                            && Lunar.hidden(ctx, component));
                }
                for (Map.Entry<String, Boolean> entry : allHidden.entrySet()) {
                    if (entry.getValue()) {
                        removedPackages.add(entry.getKey());
                    }
                }
            }
        }
        // Seeding with the leanback packages means a launcher-category activity is added only for
        // a package that has no leanback activity, and only the first exported one per package,
        // because add() returns false for any later one.
        HashSet<String> seenPackages = new HashSet<>(leanbackPackages);
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null && activityInfo.exported && seenPackages.add(activityInfo.packageName)) {
                activities.add(info);
            }
        }
        HashMap<String, Cards.Card> cardsByPackage = new HashMap<>();
        for (Cards.Card card : shownCards) {
            cardsByPackage.put(card.pkg, card);
        }
        ArrayList<AppAdapter.Entry> entries = new ArrayList<>();
        HashSet<String> addedComponents = new HashSet<>();
        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String packageName = activityInfo.packageName;
            // This launcher's own activities and non-exported activities never get a tile.
            if (packageName.equals(adapter.ctx.getPackageName()) || !info.activityInfo.exported) {
                continue;
            }
            boolean hidden = adapter.hidden.contains(packageName);
            boolean inLibrary = libraryPackages.contains(packageName);
            // A removed package is always skipped. A hidden package is still shown when it is in
            // the library.
            if (removedPackages.contains(packageName) || (!inLibrary && hidden)) {
                continue;
            }
            ComponentName component = new ComponentName(packageName, info.activityInfo.name);
            String key = component.flattenToShortString();
            if (Lunar.hidden(adapter.ctx, key)) {
                continue;
            }
            Cards.Card card = cardsByPackage.get(packageName);
            // When a card exists for a package, only the card's own component gets a tile; that
            // package's other activities are skipped.
            if (card != null && !card.component.equals(component)) {
                continue;
            }
            // Label precedence is card label, then the cleaned entry from appLabels, then the
            // cleaned loaded label. Lunar.name then applies any per-key name.
            String defaultLabel = card != null ? card.label
                    : Cards.cleanLabel(adapter.appLabels.containsKey(packageName)
                    ? (String) adapter.appLabels.get(packageName)
                    : String.valueOf(info.loadLabel(packageManager)), packageName);
            String label = Lunar.name(adapter.ctx, key, defaultLabel);
            // Tiles are deduplicated by the flattened component key.
            if (!addedComponents.add(key)) {
                continue;
            }
            boolean inFolder = folderComponents.contains(key);
            Drawable banner = null;
            // Folder members get neither banner nor icon, because they are removed from the list
            // once the folder tiles are built.
            if (!inFolder) {
                // A custom image picked for this tile
                Context tileCtx = adapter.ctx;
                String imageKey;
                synchronized (Lunar.class) {
                    try {
                        imageKey = Lunar.view(tileCtx.getFilesDir()).getJSONObject("images").optString(key, "");
                    } catch (Exception e) {
                        imageKey = "";
                    }
                }
                if (!imageKey.isEmpty()) {
                    try {
                        LruCache images = DesktopExtras.images;
                        Bitmap bitmap = (Bitmap) images.get(imageKey);
                        if (bitmap == null) {
                            byte[] bytes = DesktopExtras.bytes(imageKey);
                            // Undecodable bytes give null, so only decoded bitmaps are cached and
                            // the tile falls back to the other banner sources.
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                images.put(imageKey, bitmap);
                            }
                        }
                        if (bitmap != null) {
                            banner = new BitmapDrawable(tileCtx.getResources(), bitmap);
                        }
                    } catch (Exception e) {
                        banner = null;
                    }
                }
            }
            // Custom images apply even with uniformTiles. In that mode, other banners are looked
            // up only for card tiles.
            if (!inFolder && banner == null && (!adapter.uniformTiles || card != null)) {
                // Bundled banner replacement
                String bannerName = (String) adapter.appBanners.get(packageName);
                if (bannerName != null && bannerName.startsWith("banner_")) {
                    Context tileCtx = adapter.ctx;
                    int identifier = tileCtx.getResources()
                            .getIdentifier(bannerName, "drawable", tileCtx.getPackageName());
                    banner = identifier != 0 ? tileCtx.getDrawable(identifier) : null;
                } else {
                    banner = null;
                }
                if (banner == null) {
                    if (adapter.iconTiles.contains(packageName)) {
                        // Icon centred on a plain 16:9 tile
                        Drawable icon = info.loadIcon(packageManager);
                        // A 320x180 canvas is 16:9. The 104x104 icon is centred at ((320-104)/2,
                        // (180-104)/2) = (108, 38).
                        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(0xFF15202B);
                        icon.setBounds(108, 38, 212, 142);
                        icon.draw(canvas);
                        banner = new BitmapDrawable(adapter.ctx.getResources(), bitmap);
                    } else {
                        ActivityInfo bannerInfo = info.activityInfo;
                        // The activity's own banner wins over the application's.
                        int bannerRes = bannerInfo.banner;
                        if (bannerRes == 0) {
                            bannerRes = bannerInfo.applicationInfo.banner;
                        }
                        banner = null;
                        if (bannerRes != 0) {
                            try {
                                Resources appResources = packageManager.getResourcesForApplication(bannerInfo.applicationInfo);
                                // Density never drops below 320, so screens with lower density
                                // still get the higher-resolution banner.
                                int density = Math.max(320,
                                        adapter.ctx.getResources().getDisplayMetrics().densityDpi);
                                banner = appResources.getDrawableForDensity(bannerRes, density, null);
                            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                                banner = null;
                            }
                        }
                        if (banner == null) {
                            banner = info.activityInfo.loadBanner(packageManager);
                        }
                        // Drop banners that are not clearly wider than tall
                        if (banner != null) {
                            int width = banner.getIntrinsicWidth();
                            int height = banner.getIntrinsicHeight();
                            // A width of 1.4 times the height or more is kept: 320x180 (1.78)
                            // stays, while 200x160 (1.25) is dropped. Sizes of 0 or less are
                            // unknown and are kept.
                            if (width > 0 && height > 0 && !(width >= height * 1.4F)) {
                                banner = null;
                            }
                        }
                    }
                }
            }
            Drawable icon;
            if (!inFolder && banner == null) {
                icon = info.loadIcon(packageManager);
            } else {
                icon = null;
            }
            if (card != null) {
                entries.add(new AppAdapter.Entry(2, label, component, banner, icon, card.caption, card.accent));
            } else {
                entries.add(new AppAdapter.Entry(0, label, component, banner, icon, null, 0));
            }
        }
        JSONArray pinnedSources = settings.optJSONArray("pinnedSources");
        Map<String, String> sources;
        if (pinnedSources != null && pinnedSources.length() != 0) {
            sources = Lunar.list(adapter.ctx);
        } else {
            sources = Collections.emptyMap();
        }
        if (pinnedSources != null) {
            for (int i = 0; i < pinnedSources.length(); i++) {
                String inputId = pinnedSources.optString(i);
                // Pinned inputs that the current list no longer reports are skipped.
                if (!sources.containsKey(inputId)) {
                    continue;
                }
                ComponentName component = Lunar.component(adapter.ctx, inputId);
                if (Lunar.hidden(adapter.ctx, component.flattenToShortString())) {
                    continue;
                }
                String sourceName = sources.get(inputId);
                JSONObject sourceNames = settings.optJSONObject("sourceNames");
                if (sourceNames != null) {
                    sourceName = sourceNames.optString(inputId, sourceName);
                }
                String label = Lunar.name(adapter.ctx, component.flattenToShortString(), sourceName);
                String device = settings.optJSONObject("sourceDevices").optString(inputId, "");
                // "computer" gets the picture icon, the three consoles get the apps icon, and
                // anything else gets the input icon.
                Drawable icon = adapter.ctx.getDrawable(device.equals("computer") ? R.drawable.ic_picture
                        : !device.equals("playstation") && !device.equals("switch") && !device.equals("xbox")
                        ? R.drawable.ic_input : R.drawable.ic_apps);
                AppAdapter.Entry entry = new AppAdapter.Entry(4, label, component, null, icon, null, 0);
                entry.inputId = inputId;
                entries.add(entry);
            }
        }
        if (folders != null) {
            // Apps inside folders leave the dock; each folder gets a tile instead.
            adapter.folderApps.clear();
            for (AppAdapter.Entry entry : entries) {
                // Only app (0) and card (2) entries are kept in folderApps, but every entry whose
                // key is listed in a folder leaves the dock on the next step.
                if (folderComponents.contains(entry.component.flattenToShortString())) {
                    int kind = entry.kind;
                    if (kind == 0 || kind == 2) {
                        adapter.folderApps.put(entry.component.flattenToShortString(), entry);
                    }
                }
            }
            entries.removeIf(entry -> folderComponents.contains(entry.component.flattenToShortString()));
            Iterator<String> folderKeys = folders.keys();
            while (folderKeys.hasNext()) {
                String folderKey = folderKeys.next();
                if (Lunar.hidden(adapter.ctx, folderKey)) {
                    continue;
                }
                String label = Lunar.name(adapter.ctx, folderKey, folders.optJSONObject(folderKey).optString("name"));
                ComponentName component = ComponentName.unflattenFromString(folderKey);
                Drawable icon = adapter.ctx.getDrawable(R.drawable.ic_desktop_folder);
                entries.add(new AppAdapter.Entry(5, label, component, null, icon, null, 0));
            }
        }
        // The home-settings tile is appended after sorting, so it ends the list. With more than 30
        // entries it is moved into the overflow.
        Collections.sort(entries, (first, second) -> adapter.compareEntries(first, second));
        if (adapter.showHomeSettings
                && packageManager.resolveActivity(new Intent("android.settings.HOME_SETTINGS"), 0) != null) {
            String label = adapter.ctx.getString(R.string.home_settings);
            ComponentName component = new ComponentName(adapter.ctx, HomeSettingsActivity.class);
            Drawable icon = adapter.ctx.getDrawable(R.drawable.ic_home_settings);
            entries.add(new AppAdapter.Entry(1, label, component, null, icon, null, 0));
        }
        // Everything past the first 30 tiles goes to the "more apps" overflow
        adapter.overflowItems.clear();
        // Only with moreAppsEnabled. For example, 34 entries leave 30 tiles and put 4 in the
        // overflow.
        if (adapter.moreAppsEnabled && entries.size() > 30) {
            adapter.overflowItems.addAll(entries.subList(30, entries.size()));
            entries.subList(30, entries.size()).clear();
        }
        // Only folder tiles that survived the 30-tile cut add their packages here.
        adapter.visibleFolderPackages.clear();
        if (folders != null) {
            for (AppAdapter.Entry entry : entries) {
                if (entry.kind != 5) {
                    continue;
                }
                JSONObject folder = folders.optJSONObject(entry.component.flattenToShortString());
                JSONArray apps = folder == null ? null : folder.optJSONArray("apps");
                if (apps != null) {
                    for (int i = 0; i < apps.length(); i++) {
                        ComponentName component = ComponentName.unflattenFromString(apps.optString(i));
                        if (component != null) {
                            adapter.visibleFolderPackages.add(component.getPackageName());
                        }
                    }
                }
            }
        }
        // Count the leading tiles that belong to the dock
        adapter.docked = 0;
        while (adapter.docked < entries.size()) {
            AppAdapter.Entry entry = entries.get(adapter.docked);
            boolean inDock;
            // A negative savedDocked means no saved layout, so favourites decide. Otherwise a tile
            // is docked when its saved rank is below savedDocked. Counting stops at the first tile
            // that is not docked.
            if (adapter.savedDocked < 0) {
                inDock = adapter.favourites.contains(entry.pkg);
            } else {
                Integer rank = (Integer) adapter.savedRanks.get(entry.component.flattenToShortString());
                inDock = rank != null && rank.intValue() < adapter.savedDocked;
            }
            if (!inDock) {
                break;
            }
            adapter.docked++;
        }
        int emptySlots;
        if (adapter.dockRow && !adapter.reordering) {
            int docked = adapter.docked;
            int dockSize = adapter.dockSize;
            int size = entries.size();
            // Placeholders appear only when fillDock is off and the dock is partly filled with
            // tiles after it. For example, dockSize 5, docked 3 and 10 entries give 2 empty slots
            // at positions 3 and 4.
            if (!adapter.fillDock && docked > 0 && docked < dockSize && size > docked) {
                emptySlots = dockSize - docked;
            } else {
                emptySlots = 0;
            }
        } else {
            emptySlots = 0;
        }
        adapter.emptySlots = emptySlots;
        for (int slot = 0; slot < adapter.emptySlots; slot++) {
            // The slot index makes each placeholder's component distinct.
            ComponentName component = new ComponentName(adapter.ctx, "empty-dock-slot-" + slot);
            entries.add(adapter.docked + slot, new AppAdapter.Entry(3, "", component, null, null, null, 0));
        }
        adapter.items.clear();
        adapter.items.addAll(entries);
        adapter.notifyDataSetChanged();
        View btnLibraryTop = this.btnLibraryTop;
        if (btnLibraryTop != null) {
            // Shown only when configured and something actually went to the overflow.
            btnLibraryTop.setVisibility(libraryTopConfigured && !this.adapter.overflowItems.isEmpty()
                    ? View.VISIBLE : View.GONE);
        }
        lastFocusedKey = keepKey;
        lastFocused = keepPosition;
        int sequence = this.packageSequence;
        // getChangedPackages returns null when nothing changed since the given sequence. In that
        // case the old sequence is kept, so later checks start from this rebuild.
        ChangedPackages changedPackages = getPackageManager().getChangedPackages(sequence);
        this.packageSequence = changedPackages != null ? changedPackages.getSequenceNumber() : sequence;
    }
}
