/*
 * Drives a RecyclerView of home-screen launcher tiles: each position in `items` is one tile, and
 * when the library is enabled and `overflowItems` is non-empty, one extra library row follows the
 * last tile. Binding dresses each card as a hidden spacer, a banner or an icon, and uniform icon
 * tiles get a gradient whose colours come from sampling the icon's pixels; the results are cached
 * on the Entry. Clicks go to launch, which dispatches on the entry kind to a folder dialog, an
 * input switch, the home settings screen or an app intent. move reorders tiles but keeps a
 * trailing settings tile fixed. Holder animates focus changes and reports them to the
 * TileListener.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen app tiles, followed by a library button while any apps overflow. */
public final class AppAdapter extends RecyclerView.Adapter {

    /**
     * View types from getItemViewType: every index inside items is an app tile, and only the index
     * just past it can be the library row.
     */
    public static final int VIEW_APP = 0;
    private static final int VIEW_LIBRARY = 1;

    /**
     * Entry kind codes that launch and bind test for; any other kind value is launched as an
     * ordinary app.
     */
    private static final int SYSTEM_SETTINGS = 1;
    private static final int SPACER = 3;
    private static final int INPUT = 4;
    private static final int KIND_FOLDER = 5;

    /**
     * Number of docked tiles at the front of items. With emptySlots positive and docked 0,
     * focusablePosition maps empty slots to -1.
     */
    public int docked;

    /**
     * Empty dock slots right after the docked apps. Focus that lands on one
     * goes to the last docked app instead.
     */
    public int emptySlots;
    public boolean reordering;

    /** Apps that belong to folders, by component key. */
    public final HashMap<String, Entry> folderApps = new HashMap<>();
    public Map<String, Integer> savedRanks = Collections.emptyMap();
    public int savedDocked = -1;

    /** Apps left off the home rows; while there are any, the library button is shown. */
    public final ArrayList<Entry> overflowItems = new ArrayList<>();
    public final HashSet<String> visibleFolderPackages = new HashSet<>();

    /** Packages whose launch intent carries the LEANBACK_LAUNCHER category. */
    public HashSet<String> leanbackPackages = new HashSet<>();
    /**
     * Tiles in display order; adapter position i is items.get(i), and a tile's id and key both
     * come from its component's flattened short string.
     */
    public final ArrayList<Entry> items = new ArrayList<>();
    public final Context ctx;
    public final TileListener listener;
    public final int dockSize;
    public final List<String> favourites;
    public final boolean fillDock;
    public final HashSet<String> hidden;
    public final HashSet<String> libraryPreload;
    public final boolean animations;
    public final boolean advancedEffects;
    public final boolean showHomeSettings;
    public final boolean moreAppsEnabled;
    public final boolean showLibrary;
    public final boolean reducedMotion;
    public final boolean focusOvershoot;
    public final int rowsBelowDock;
    public final boolean dockTitle;
    public final boolean dockRow;
    public final boolean singleRow;
    public final float restNameAlpha;
    public final boolean cinematic;
    public final Map<String, String> launchActions;
    public final HashSet<String> iconTiles;
    public final boolean tileMenu;
    public final Map<String, String> appLabels;
    public final Map<String, String> appBanners;
    public final boolean uniformTiles;

    /**
     * Reads every setting once from config. The hidden and library sets are copied into new
     * HashSets, while favourites, launchActions, appLabels and appBanners keep the config's own
     * references.
     */
    public AppAdapter(Context ctx, TileListener listener, int dockSize, Config config) {
        this.ctx = ctx;
        this.listener = listener;
        this.dockSize = dockSize;
        favourites = config.dockApps;
        fillDock = config.fillDock;
        hidden = new HashSet<>(config.hiddenApps);
        libraryPreload = new HashSet<>(config.libraryApps);
        animations = config.animations;
        // Advanced effects need animations as well, so turning animations off also disables the
        // lift, the shadow and the banner zoom.
        advancedEffects = config.animations && config.advancedEffects;
        showHomeSettings = config.showHomeSettingsShortcut;
        moreAppsEnabled = config.appLibrary;
        // The library row is shown only when the library is enabled and either the pill is wanted
        // or the separate library button is off.
        showLibrary = config.appLibrary && (config.showLibraryPill || !config.libraryButton);
        reducedMotion = config.reducedMotion;
        focusOvershoot = config.focusOvershoot;
        rowsBelowDock = config.rowsBelowDock;
        dockTitle = config.dockTitle;
        dockRow = config.dockRow;
        singleRow = config.singleRow;
        // Unfocused names rest at 0.75 alpha, or are hidden at 0; bind also uses 0 to make dock
        // names invisible.
        restNameAlpha = config.alwaysShowNames ? 0.75f : 0f;
        cinematic = config.cinematicHome;
        launchActions = config.launchActions;
        iconTiles = new HashSet<>(Arrays.asList(ctx.getResources().getStringArray(R.array.icon_tiles)));
        tileMenu = config.tileMenu;
        appLabels = config.appLabels;
        appBanners = config.appBanners;
        uniformTiles = config.uniformTiles;
        // Stable ids let RecyclerView match tiles across moves. The library row's Long.MIN_VALUE
        // can never collide with an app id, because app ids are int hash codes widened to long.
        setHasStableIds(true);
    }

    /**
     * Full 16dp radius once the card is 180dp wide or wider, and proportionally less below that.
     * Example at density 2 with width 180px: 180/360 = 0.5, so 0.5 × 32 = 16px.
     */
    public static float cornerRadius(int width, float density) {
        return Math.min(1f, width / (density * 180f)) * (16f * density);
    }

    /** Blend {@code a} toward {@code b}, both 0xAARRGGBB; t may sit outside 0..1. */
    public static int mix(int a, int b, float t) {
        // Channels are interpolated linearly and then clamped, so t outside 0..1 extrapolates. The
        // result is always opaque because a's and b's alpha are dropped. Example red channel with
        // a=100, b=200, t=1.35: 100 + 100×1.35 = 235.
        return Color.rgb(
                clamp255(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                clamp255(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                clamp255(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Rounds to the nearest integer, then pins the value into 0..255 so extrapolated mixes stay
     * valid.
     */
    private static int clamp255(float v) { return Math.max(0, Math.min(255, Math.round(v))); }

    /**
     * Average colour of one row of a 48px icon, inset from the sides as far as
     * from the nearer top or bottom edge. 0 unless the row is almost entirely
     * opaque and most of it sits close to its median colour.
     */
    public static int plateColor(Bitmap bmp, int y) {
        // The inset lo equals the distance to the nearer horizontal edge. For y=7: lo=7, hi=41,
        // giving 34 pixels; for y=40: lo=min(40,7)=7, the same span. y must lie in 0..47 and the
        // bitmap must be at least 48 wide.
        int lo = Math.min(y, 47 - y), hi = 48 - lo;
        int[] px = new int[hi - lo];
        // Reads exactly one row, starting at column lo; the stride equals the row length.
        bmp.getPixels(px, 0, px.length, lo, y, px.length, 1);
        int[] rs = new int[px.length], gs = new int[px.length], bs = new int[px.length];
        int n = 0;
        for (int c : px) {
            // Only nearly opaque pixels (alpha ≥ 240) go into the channel arrays, and n counts
            // them.
            if (Color.alpha(c) >= 240) {
                rs[n] = Color.red(c); gs[n] = Color.green(c); bs[n] = Color.blue(c);
                n++;
            }
        }
        // For a 34-pixel row, at least 31 pixels must be opaque (0.9 × 34 = 30.6).
        if (n < 0.90f * px.length) return 0;

        // Average only the pixels near the per-channel median, so that details
        // drawn across the row don't tint the result.
        int r0 = median(rs, n), g0 = median(gs, n), b0 = median(bs, n), kept = 0;
        long r = 0, g = 0, b = 0;
        for (int i = 0; i < n; i++) {
            // Manhattan distance over the three channels; pixels within 48 of the median colour
            // are averaged.
            int d = Math.abs(rs[i] - r0) + Math.abs(gs[i] - g0) + Math.abs(bs[i] - b0);
            if (d < 48) { kept++; r += rs[i]; g += gs[i]; b += bs[i]; }
        }
        // This is measured against the whole row, not just the opaque pixels: 34 pixels need at
        // least 24 kept (0.7 × 34 = 23.8). Every real result has full alpha, so 0 unambiguously
        // means "no plate", even for a black plate.
        if (kept < px.length * 0.7f) return 0;
        return Color.rgb((int) (r / kept), (int) (g / kept), (int) (b / kept));
    }

    /**
     * Copies only the first n filled slots and sorts them. For even n this takes the upper middle
     * element; callers reach this only with n at least 90% of a non-empty row, so n is positive.
     */
    private static int median(int[] a, int n) {
        int[] s = Arrays.copyOf(a, n);
        Arrays.sort(s);
        return s[n / 2];
    }

    /**
     * Tile width keeping the artwork's 180x101 proportion, shrunk to fit the
     * dock across the cell width and, when the height is known, the rows
     * below the dock.
     */
    public static int tileWidthPx(int cellW, int cellH, int dock, int rows, boolean title, boolean dockRow,
            float density) {
        // Starts from the design width of 180dp.
        int w = Math.round(180 * density);
        if (cellW > 0 && dock > 0)
            w = Math.max(Math.round(80 * density), Math.min(w, (int) ((cellW / dock - 12 * density) / 1.1f)));
        if (cellH > 0 && rows > 0) {
            // Vertical space above the rows is 152dp with a dock title, 48dp without one, or 28dp
            // without a dock row. Each row also reserves 45dp or 32dp below its card.
            float above = (dockRow ? (title ? 104 : 0) + 48 : 28) * density;
            float below = (dockRow ? 45 : 32) * density;
            // Splits the remaining height over rows+1 rows and converts card height to width at
            // 180:101.
            int byHeight = Math.round(((cellH - above) / (rows + 1) - below) * 180 / 101);
            // The height fit can shrink the width to no less than 85% of the width fit or 80dp.
            // Example at density 1, dock row with title, rows 2, cellH 500: (348/3 − 45) × 180/101
            // ≈ 127, raised to 153 (85% of 180).
            return Math.max(Math.max(Math.round(80 * density), Math.round(w * 0.85f)), Math.min(w, byHeight));
        }
        return w;
    }

    /** Accent colour of the tile at {@code position}, computed once and cached on its entry. */
    public final int ambientColorAt(int position) {
        if (position < 0 || position >= items.size()) return 0xFF444444;
        Entry e = items.get(position);
        if (e.ambient == 0) {
            int color = 0xFF444444;
            Drawable icon = e.icon;
            // Uniform icon tiles pick the dominant hue of the icon. All other tiles pick the
            // single strongest pixel of the banner, or of the icon when there is no banner.
            if (uniformTiles && e.banner == null) {
                if (icon != null) {
                    // Draws a new mutated copy when the drawable can make one. Bounds are saved
                    // and restored either way, because the drawable may also be on screen.
                    Drawable d = icon.getConstantState() != null
                            ? icon.getConstantState().newDrawable().mutate() : icon;
                    Rect saved = new Rect(d.getBounds());
                    Bitmap bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
                    d.setBounds(0, 0, 24, 24);
                    d.draw(new Canvas(bmp));
                    d.setBounds(saved);
                    // Hue histogram in 30 degree buckets, weighted by saturation
                    // times value; dull and dark pixels don't vote.
                    float[] weight = new float[12];
                    float[][] sums = new float[12][3];
                    float[] hsv = new float[3];
                    for (int y = 0; y < 24; y++) {
                        for (int x = 0; x < 24; x++) {
                            int c = bmp.getPixel(x, y);
                            // Mostly transparent pixels and pixels that are dull (saturation <
                            // 0.3) or dark (value < 0.25) are skipped.
                            if (Color.alpha(c) < 128) continue;
                            Color.colorToHSV(c, hsv);
                            if (hsv[1] < 0.3f || hsv[2] < 0.25f) continue;
                            // The modulo keeps a hue at the top of the range inside the 12
                            // buckets.
                            int bucket = (int) (hsv[0] / 30f) % 12;
                            float w = hsv[1] * hsv[2];
                            weight[bucket] += w;
                            sums[bucket][0] += Color.red(c) * w;
                            sums[bucket][1] += Color.green(c) * w;
                            sums[bucket][2] += Color.blue(c) * w;
                        }
                    }
                    bmp.recycle();
                    int best = 0;
                    for (int i = 1; i < 12; i++) {
                        if (weight[i] > weight[best]) best = i;
                    }
                    float total = weight[best];
                    // 576 is the 24×24 pixel count, so the winning hue needs weight 17.28, as much
                    // as about 3% of the pixels at full saturation and value. Anything weaker
                    // falls back to a neutral grey.
                    color = total >= 576 * 0.03f
                            ? Color.rgb((int) (sums[best][0] / total), (int) (sums[best][1] / total),
                                    (int) (sums[best][2] / total))
                            : 0xFF6E6E73;
                } else {
                    color = 0xFF6E6E73;
                }
            } else {
                if (e.banner != null) icon = e.banner;
                if (icon != null) {
                    Drawable d = icon.getConstantState() != null
                            ? icon.getConstantState().newDrawable().mutate() : icon;
                    Rect saved = new Rect(d.getBounds());
                    // A 12×12 render gives 144 samples, which is the divisor of the averages
                    // below.
                    Bitmap bmp = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
                    d.setBounds(0, 0, 12, 12);
                    d.draw(new Canvas(bmp));
                    d.setBounds(saved);
                    int[] px = new int[144];
                    bmp.getPixels(px, 0, 12, 0, 0, 12, 12);
                    bmp.recycle();
                    float[] hsv = new float[3];
                    long r = 0, g = 0, b = 0;
                    float best = -1f;
                    // Pick the most saturated bright pixel; the average is the fallback.
                    for (int c : px) {
                        // Alpha is ignored: pixels left untouched in the fresh bitmap read as 0
                        // and count as black in the average.
                        int red = c >> 16 & 0xff, green = c >> 8 & 0xff, blue = c & 0xff;
                        r += red; g += green; b += blue;
                        int max = Math.max(red, Math.max(green, blue));
                        int min = Math.min(red, Math.min(green, blue));
                        float sat = max == 0 ? 0f : (float) (max - min) / max;
                        // Brightness is boosted 1.4× and capped at 1, so a maximum channel of
                        // about 182 or more counts as full brightness. Example: (255,0,0) scores
                        // 1, while (100,50,50) scores 0.549 × 0.5 ≈ 0.27. Because best starts at
                        // −1, the first pixel always sets a candidate.
                        float score = Math.min(1f, max / 255f * 1.4f) * sat;
                        if (score > best) {
                            best = score;
                            color = c;
                        }
                    }
                    // When no pixel scores 0.25, the average colour is used with its value raised
                    // to at least 0.55. Otherwise the winner gets 10% more saturation and a value
                    // of at least 0.5.
                    if (best < 0.25f) {
                        Color.colorToHSV(Color.rgb((int) (r / 144), (int) (g / 144), (int) (b / 144)), hsv);
                        hsv[2] = Math.max(hsv[2], 0.55f);
                    } else {
                        Color.colorToHSV(color, hsv);
                        hsv[1] = Math.min(1f, hsv[1] * 1.1f);
                        hsv[2] = Math.max(0.5f, hsv[2]);
                    }
                    color = Color.HSVToColor(hsv);
                }
            }
            e.ambient = color;
        }
        return e.ambient;
    }

    public final int appCount() { return items.size(); }

    /**
     * Must match the scale in Holder's focus listener so that a bind on a focused card shows the
     * same size.
     */
    public final float focusScale() {
        if (!animations) return 1f;
        return advancedEffects ? 1.12f : 1.10f;
    }

    /**
     * Example with docked 4 and emptySlots 2: positions 4 and 5 map to 3, and position 6 stays 6.
     */
    public final int focusablePosition(int position) {
        return emptySlots > 0 && position >= docked && position < docked + emptySlots ? docked - 1 : position;
    }

    @Override
    public final int getItemCount() {
        // One extra position for the library row, under the same condition that isLibraryAt
        // checks.
        return items.size() + ((showLibrary && !overflowItems.isEmpty()) ? 1 : 0);
    }

    @Override
    public final long getItemId(int position) {
        // App ids are the hash of the same key that keyAt and positionOf use.
        return isLibraryAt(position) ? Long.MIN_VALUE
                : items.get(position).component.flattenToShortString().hashCode();
    }

    @Override
    public final int getItemViewType(int position) {
        return isLibraryAt(position) ? VIEW_LIBRARY : VIEW_APP;
    }

    /**
     * Only the single position just past the last tile can be the library row.
     */
    public final boolean isLibraryAt(int position) {
        return showLibrary && !overflowItems.isEmpty() && position == items.size();
    }

    /**
     * Returns null for the library row and for any out-of-range index.
     */
    public final String keyAt(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position).component.flattenToShortString();
    }

    /**
     * Checks kinds in order: folder, input, home settings. Anything else is launched as an app.
     */
    public final void launch(Entry e) {
        if (e.kind == KIND_FOLDER) {
            openFolder(e);
            return;
        }
        if (e.kind == INPUT) {
            // An input tile does nothing unless the context is MainActivity.
            if (ctx instanceof MainActivity m) {
                String inputId = e.inputId;
                JSONObject targets = Lunar.inputSettings(m).optJSONObject("sourceTargets");
                // sourceTargets can redirect one input id to another; ids that are not in the map
                // keep their own value.
                if (targets != null) inputId = targets.optString(inputId, inputId);
                // When the resolved input is not in Lunar.list, the input picker is shown instead
                // of switching.
                if (!Lunar.list(m).containsKey(inputId)) {
                    m.showInputs();
                } else {
                    m.openInput(inputId);
                }
            }
            return;
        }
        if (e.kind == SYSTEM_SETTINGS) {
            ctx.startActivity(new Intent(ctx, HomeSettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Recorded before the intent is built, so a launch that later fails is still counted.
        TvMetrics.action(ctx, "launch_app");
        Intent i = new Intent(Intent.ACTION_MAIN)
                .setComponent(e.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (leanbackPackages.contains(e.pkg))
            i.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // A configured launch action replaces the plain launch, as long as
        // the package has an activity for it.
        String action = launchActions.get(e.pkg);
        if (action != null) {
            Intent x = new Intent(action)
                    .setPackage(e.pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a matching activity for the configured action, the plain launch intent is
            // kept.
            if (ctx.getPackageManager().resolveActivity(x, 0) != null) i = x;
        }
        try {
            ctx.startActivity(i);
            // The per-package launch time is written only after startActivity returns without
            // throwing.
            if (cinematic) ctx.getSharedPreferences("last_opened", Context.MODE_PRIVATE)
                    .edit().putLong(e.pkg, System.currentTimeMillis()).apply();
            if (advancedEffects && !reducedMotion && ctx instanceof Activity a) {
                a.overridePendingTransition(R.anim.app_open_enter, R.anim.app_open_exit);
            }
        } catch (Exception ex) {
            Toast.makeText(ctx, ctx.getString(R.string.cant_open, e.label), Toast.LENGTH_SHORT).show();
        }
    }

    /** Lists a folder's apps in a dialog and launches the one picked. */
    private void openFolder(Entry folder) {
        // Folder definitions are keyed by the folder entry's component key. A missing definition
        // opens nothing.
        JSONObject defs = Lunar.inputSettings(ctx).optJSONObject("folders");
        JSONObject def = defs == null ? null : defs.optJSONObject(folder.component.flattenToShortString());
        if (def == null) return;
        ArrayList<Entry> members = new ArrayList<>();
        JSONArray order = def.optJSONArray("apps");
        // The "apps" array sets the order. Keys that are not in folderApps are skipped, so the
        // dialog may list fewer apps than are defined.
        for (int i = 0; order != null && i < order.length(); i++) {
            Entry m = folderApps.get(order.optString(i));
            if (m != null) members.add(m);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(folder.label).setNegativeButton(android.R.string.cancel, null);
        if (members.isEmpty()) {
            b.setMessage(R.string.desktop_folder_empty);
        } else {
            // Picking an item goes back through launch, so a member is dispatched by its kind like
            // any tile.
            b.setItems(members.stream().map(m -> m.label).toArray(String[]::new),
                    (x, which) -> launch(members.get(which)));
        }
        b.show();
    }

    /** Tiles that can be reordered: all of them but a trailing home-settings tile. */
    public final int movableCount() {
        // Only a settings tile at the very end is excluded; a settings tile elsewhere stays
        // movable.
        int size = items.size();
        if (size > 0 && items.get(size - 1).kind == SYSTEM_SETTINGS) size--;
        return size;
    }

    public final ArrayList<String> movableKeys() {
        ArrayList<String> keys = new ArrayList<>();
        // Spacers are left out, and overflow apps follow the home tiles, leaving out settings and
        // spacer entries.
        for (int i = 0; i < movableCount(); i++) {
            Entry e = items.get(i);
            if (e.kind != SPACER) keys.add(e.component.flattenToShortString());
        }
        for (Entry e : overflowItems) {
            if (e.kind != SYSTEM_SETTINGS && e.kind != SPACER) keys.add(e.component.flattenToShortString());
        }
        return keys;
    }

    public final void move(int from, int to) {
        // Both indices must be inside the movable range, so the trailing settings tile and the
        // library row never move.
        if (from == to || from < 0 || to < 0 || from >= movableCount() || to >= movableCount()) return;
        // Remove-then-insert shifts the tiles in between by one. Example with from 1, to 4: tiles
        // 2..4 move up and the moved tile lands at 4.
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        // Dock tiles are drawn differently, so everything between the two ends is rebound.
        if (from < dockSize || to < dockSize) {
            int min = Math.min(from, to);
            notifyItemRangeChanged(min, Math.max(from, to) - min + 1);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The library row's views are wired up once in onCreateViewHolder and need no per-position
        // binding.
        if (isLibraryAt(position)) return;
        bind(position, (Holder) vh);
    }

    private void bind(int position, final Holder h) {
        final Entry e = items.get(position);
        // INVISIBLE keeps the spacer's slot in the layout. Clearing the listeners stops a recycled
        // holder from launching its previous entry.
        if (e.kind == SPACER) {
            h.card.setVisibility(View.INVISIBLE);
            h.card.setFocusable(false);
            h.name.setVisibility(View.INVISIBLE);
            h.banner.setImageDrawable(null);
            h.icon.setImageDrawable(null);
            h.card.setOnClickListener(null);
            h.card.setOnLongClickListener(null);
            return;
        }
        // Visibility and focusability are restored because this holder may last have shown a
        // spacer.
        h.card.setVisibility(View.VISIBLE);
        h.card.setFocusable(true);
        h.name.setText(e.name);
        // In single-row mode every tile counts as a dock tile.
        boolean isDock = dockRow && (singleRow || position < dockSize);
        h.name.setVisibility(isDock && restNameAlpha == 0f ? View.INVISIBLE : View.VISIBLE);
        // bind can run on a card that already has focus, for example after move rebinds a range,
        // so the lifted look is set directly to match Holder's focus listener.
        boolean lifted = h.card.isFocused();
        h.name.setAlpha(lifted ? 1f : restNameAlpha);
        h.card.setScaleX(lifted && animations ? focusScale() : 1f);
        h.card.setScaleY(lifted && animations ? focusScale() : 1f);
        h.card.setTranslationY(lifted && advancedEffects
                ? -4f * ctx.getResources().getDisplayMetrics().density : 0f);
        h.card.setTranslationZ(lifted && advancedEffects
                ? 8f * ctx.getResources().getDisplayMetrics().density : 0f);
        h.banner.setScaleX(lifted && advancedEffects ? 1.035f : 1f);
        h.banner.setScaleY(lifted && advancedEffects ? 1.035f : 1f);
        // An opaque banner covers the card, so it gets no background of its own.
        h.card.setBackground(e.banner != null && e.banner.getOpacity() == PixelFormat.OPAQUE
                ? null : h.cardBackground);
        if (uniformTiles && e.banner == null) {
            // Icon tiles sit on a gradient: the icon's own plate colours carried
            // out to the card edges when it has a plate, else a dimmed accent.
            if (e.backdrop == null) {
                int amb = ambientColorAt(position);
                int[] backdrop = null;
                if (e.icon != null) {
                    Drawable d = e.icon.getConstantState() != null
                            ? e.icon.getConstantState().newDrawable().mutate() : e.icon;
                    Rect saved = new Rect(d.getBounds());
                    Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                    d.setBounds(0, 0, 48, 48);
                    d.draw(new Canvas(bmp));
                    d.setBounds(saved);
                    // Rows 7 and 40 are mirror images (40 = 47 − 7). If only one side has a plate,
                    // that side is retried 3 rows further inward.
                    int top = plateColor(bmp, 7), bottom = plateColor(bmp, 40);
                    int topRow = 7, bottomRow = 40;
                    if (top == 0 && bottom != 0) {
                        top = plateColor(bmp, 10);
                        topRow = 10;
                    } else if (bottom == 0 && top != 0) {
                        bottom = plateColor(bmp, 37);
                        bottomRow = 37;
                    }
                    bmp.recycle();
                    if (top != 0 && bottom != 0) {
                        // The icon fills the middle 62% of the card's height, so
                        // the sampled rows are extrapolated to the card's edges.
                        float topAt = topRow * 0.62f / 48 + 0.19f;
                        float span = bottomRow * 0.62f / 48 + 0.19f - topAt;
                        float start = -topAt / span;
                        float end = (1f - topAt) / span;
                        // Only when a retried row was used are the stops limited to −0.35..1.35.
                        if (topRow != 7 || bottomRow != 40) {
                            start = Math.max(-0.35f, start);
                            end = Math.min(1.35f, end);
                        }
                        backdrop = new int[]{mix(top, bottom, start), mix(top, bottom, end)};
                    }
                }
                if (backdrop == null) {
                    // Pull saturated yellows toward orange, cap the brightness
                    // and darken the lower stop.
                    float[] hsv = new float[3];
                    Color.colorToHSV(amb, hsv);
                    // Hues between 42° and 70° with saturation above 0.3 become 36°.
                    if (hsv[0] > 42f && hsv[0] < 70f && hsv[1] > 0.3f) hsv[0] = 36f;
                    hsv[2] = Math.min(hsv[2], 0.62f);
                    int bright = Color.HSVToColor(hsv);
                    hsv[2] *= 0.6f;
                    backdrop = new int[]{bright, Color.HSVToColor(hsv)};
                }
                e.backdrop = backdrop;
            }
            // Replaces the background chosen above, so uniform icon tiles always show the
            // gradient.
            h.card.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, e.backdrop));
        }
        if (e.banner != null) {
            h.banner.setImageDrawable(e.banner);
            h.banner.setVisibility(View.VISIBLE);
            h.icon.setVisibility(View.GONE);
            h.label.setVisibility(View.GONE);
        } else {
            h.banner.setImageDrawable(null);
            h.banner.setVisibility(View.GONE);
            h.icon.setImageDrawable(e.icon);
            h.icon.setVisibility(View.VISIBLE);
            h.label.setText(e.label);
            // Uniform tiles show the name only under the card, never as a label on it.
            h.label.setVisibility(uniformTiles ? View.GONE : View.VISIBLE);
        }
        // The lambda captures this entry, so each rebind replaces the click target.
        h.card.setOnClickListener(v -> launch(e));
        // With the tile menu on, a long press opens it; otherwise it opens the app's details.
        h.card.setOnLongClickListener(new TileLongClickListener(this, h, e));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        if (viewType == VIEW_LIBRARY) {
            View row = LayoutInflater.from(ctx).inflate(R.layout.row_app_library, group, false);
            TextView button = row.findViewById(R.id.btnLibrary);
            button.setText(R.string.more_apps);
            button.setOnClickListener(new LibraryOrCloseClickListener(this, 0));
            // Focus on the library button hides the glass and hero; its D-pad keys stay on it.
            button.setOnFocusChangeListener(new TileFocusListener(this, 0));
            button.setOnKeyListener(new FocusTrapKeyListener(this, 0));
            return new PlainViewHolder(row);
        }
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.item_app, group, false);
        float density = group.getResources().getDisplayMetrics().density;
        // Falls back to the measured width before the first layout, then removes the horizontal
        // padding.
        int width = (group.getWidth() > 0 ? group.getWidth() : group.getMeasuredWidth())
                - group.getPaddingLeft() - group.getPaddingRight();
        // Before layout, getHeight is 0, so tileWidthPx skips the height fit.
        int tileW = tileWidthPx(width, group.getHeight(), dockSize, rowsBelowDock, dockTitle, dockRow, density);
        // Height follows the 180:101 artwork ratio.
        int tileH = Math.round(tileW * 101f / 180f);

        View card = view.findViewById(R.id.card);
        ViewGroup.LayoutParams cardLp = card.getLayoutParams();
        cardLp.width = tileW;
        cardLp.height = tileH;
        card.setLayoutParams(cardLp);

        View name = view.findViewById(R.id.name);
        ViewGroup.MarginLayoutParams nameLp = (ViewGroup.MarginLayoutParams) name.getLayoutParams();
        nameLp.width = tileW;
        // The name is placed under the card by a top margin of the card's height plus a 7dp or 4dp
        // gap.
        nameLp.topMargin = Math.round((dockRow ? 7 : 4) * density) + tileH;
        // Without a dock row, the name gets a fixed 20dp height and the item gets 4dp of vertical
        // padding.
        if (!dockRow) {
            nameLp.height = Math.round(20f * density);
            int pad = Math.round(4f * density);
            view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), pad);
        }
        name.setLayoutParams(nameLp);
        if (singleRow) {
            // Each item takes an equal share of the row width, using integer division; dockSize
            // must be positive here.
            view.getLayoutParams().width = width / dockSize;
        }

        View icon = view.findViewById(R.id.icon);
        if (uniformTiles) {
            FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon.getLayoutParams();
            // The icon is a square 62% of the card height with no bottom margin; bind's backdrop
            // extrapolation assumes exactly this placement.
            iconLp.width = iconLp.height = Math.round(tileH * 0.62f);
            iconLp.bottomMargin = 0;
            icon.setLayoutParams(iconLp);
        } else {
            // Cards shorter than the designed 101dp scale the icon down with them.
            float fullH = 101f * density;
            // Example at density 2: fullH is 202, and a 180px card scales by about 0.891, giving
            // an 86px icon and a 25px bottom margin.
            if (tileH < Math.round(fullH)) {
                FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon.getLayoutParams();
                float scale = tileH / fullH;
                iconLp.width = iconLp.height = Math.round(48f * density * scale);
                iconLp.bottomMargin = Math.round(14f * density * scale);
                icon.setLayoutParams(iconLp);
                View label = view.findViewById(R.id.label);
                label.setPadding(label.getPaddingLeft(), label.getPaddingTop(), label.getPaddingRight(),
                        Math.round(density * 4f));
            }
        }
        return new Holder(view, listener, animations, advancedEffects, reducedMotion, restNameAlpha,
                focusOvershoot);
    }

    public final String packageAt(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position).pkg;
    }

    /**
     * A linear scan that returns the first tile whose key matches, or −1 for null or a key that is
     * not found.
     */
    public final int positionOf(String key) {
        if (key == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).component.flattenToShortString().equals(key)) return i;
        }
        return -1;
    }

    /** What the home screen hears from its tiles. */
    public interface TileListener {
        /**
         * Called by Holder when a card gains focus, with the card's current adapter position.
         */
        void onTileFocused(View tile, int position);

        void onTileLongPress(View tile, int position);
    }

    /**
     * Stores the fixed data of a tile along with two lazily filled caches: ambient (0 means not
     * computed) and backdrop (null means not computed). inputId is used only by input tiles.
     */
    public static final class Entry {
        public int[] backdrop;
        public String inputId;
        public final String label, pkg, name;
        public final ComponentName component;
        public final Drawable banner, icon;
        public final int kind;
        public int ambient;

        public Entry(int kind, String label, ComponentName component, Drawable banner, Drawable icon, String badge, int ambient) {
            this.kind = kind;
            this.label = label;
            this.component = component;
            // The component must be non-null; the package name and the key both come from it.
            pkg = component.getPackageName();
            this.banner = banner;
            this.icon = icon;
            // The name shown under the tile appends the badge after a middle dot; label alone is
            // used for icon tile text, dialogs and toasts.
            name = badge == null ? label : label + " · " + badge;
            this.ambient = ambient;
        }
    }

    /** An app tile: the card with its banner or icon, and the name under it. */
    public static final class Holder extends RecyclerView.ViewHolder {
        public final View card;
        public final TextView name;
        public final ImageView banner;
        public final ImageView icon;
        public final TextView label;
        /** The card's own background, restored when a bind leaves the card without one. */
        public final Drawable cardBackground;

        public Holder(View view, TileListener listener, boolean animations, boolean advancedEffects,
                boolean reducedMotion, float restNameAlpha, boolean focusOvershoot) {
            super(view);
            card = view.findViewById(R.id.card);
            name = view.findViewById(R.id.name);
            banner = view.findViewById(R.id.banner);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
            // Captured before any bind replaces it, so each bind can restore the layout's own
            // background.
            cardBackground = card.getBackground();
            card.setOnKeyListener(new TileKeyListener(this, listener, 0));
            float density = view.getResources().getDisplayMetrics().density;
            // The same lifted look that bind gives a focused card, animated on focus changes.
            card.setOnFocusChangeListener((v, has) -> {
                // Uses the same scale values as focusScale, so animated and bound states agree.
                float scale = has && animations ? (advancedEffects ? 1.12f : 1.10f) : 1f;
                float lift = has && advancedEffects ? 1f : 0f;
                float bannerScale = has && advancedEffects ? 1.035f : 1f;
                float nameAlpha = has ? 1f : restNameAlpha;
                // Without animations, or with reduced motion, the final state is applied
                // immediately.
                if (animations && !reducedMotion) {
                    long duration = 160L;
                    card.animate().scaleX(scale).scaleY(scale).translationY(-4f * density * lift)
                            .translationZ(8f * density * lift).setDuration(duration)
                            .setInterpolator(has && focusOvershoot
                                    ? new OvershootInterpolator(1.6f) : new DecelerateInterpolator())
                            .start();
                    banner.animate().scaleX(bannerScale).scaleY(bannerScale).setDuration(duration).start();
                    name.animate().alpha(nameAlpha).setDuration(duration).start();
                } else {
                    card.setScaleX(scale);
                    card.setScaleY(scale);
                    card.setTranslationY(-4f * density * lift);
                    card.setTranslationZ(8f * density * lift);
                    banner.setScaleX(bannerScale);
                    banner.setScaleY(bannerScale);
                    name.setAlpha(nameAlpha);
                }
                // During layout changes the position can be NO_POSITION, and then the listener is
                // not told.
                int position = getBindingAdapterPosition();
                if (has && listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onTileFocused(card, position);
                }
            });
        }
    }
}
