package com.daldano.tv;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class MainActivity extends Activity implements AppAdapter.TileListener {

    public final TileRefresh tileRefresh;

    // Screen density in pixels per dp.
    public float density;

    // Last focused tile, kept across activity instances.
    public static int lastFocused;
    public static String lastFocusedKey;

    // ----- views -----
    public FrameLayout root;
    public GlassView glass;
    public RecyclerView grid;
    public View hero;
    public ImageView heroArt;
    public PondSurface pond;
    public float heroArtAlpha = 0.5f;
    public TextView heroName;
    public boolean heroShown;

    public AppAdapter adapter;
    public boolean reordering;

    // Pending grid scroll, subtracted from the glass spring targets.
    public float glassScrollShiftX;
    public float glassScrollShift;

    public WallpaperPlayer wallpaperPlayer;
    public RemoteWallpaper remoteWallpaper;
    public boolean started;

    // Blurred hero backdrops, keyed by tile.
    public final HashMap<String, Bitmap> heroArtCache = new HashMap<>();
    public String heroArtKey;

    // Dock columns.
    public static int COLUMNS = 4;

    // ----- glass -----
    public SpringAnimation springX, springY;
    public boolean glassShown;
    public int glassCardW;
    public View ambient;
    public boolean ambientGlow;
    public int ambientColor = 0xFFFFFFFF;
    public ValueAnimator ambientAnimator;

    // ----- settings flags -----
    public boolean dockRow;
    public boolean singleRow;
    public boolean animations;
    public boolean advancedEffects;
    public boolean appLibraryEnabled;
    public boolean cinematic;
    public int glassAccent;
    public boolean cinematicWhiteFocus;
    public boolean appGlow;
    public boolean reducedMotion;
    public boolean festive;

    // Per-frame scratch rects.
    public final Rect tileRect = new Rect();
    public final Rect revealRect = new Rect();

    @Override
    public final void onTileFocused(View tile, int position) {
        lastFocused = position;
        // Static, so a recreated activity can restore focus by key even if positions shift.
        lastFocusedKey = adapter.keyAt(position);
        if (tile.getWidth() == 0) { // not laid out yet: position once it is
            tile.post(() -> onTileFocused(tile, position));
            return;
        }

        int w = tile.getWidth(), h = tile.getHeight();
        tileRect.set(0, 0, w, h);
        root.offsetDescendantRectToMyCoords(tile, tileRect);

        float pad = 6 * density;
        float focusScale = adapter.focusScale();
        // Example: a 100px tile at focusScale 1.1 and density 2 gives pad 12, so the glass is 110
        // + 24 = 134px wide, centred on the tile.
        float glassW = w * focusScale + pad * 2, glassH = h * focusScale + pad * 2;
        float gx = tileRect.exactCenterX() - glassW / 2f;
        // Lifted slightly when advanced effects are on.
        float gy = tileRect.exactCenterY() - glassH / 2f - (advancedEffects ? 4 * density : 0);

        ViewGroup.LayoutParams lp = glass.getLayoutParams();
        // glassCardW also triggers a resize, so the radius is recomputed when the tile width
        // changes even if the rounded glass size does not.
        if (lp.width != (int) glassW || lp.height != (int) glassH || tile.getWidth() != glassCardW) {
            lp.width = (int) glassW;
            lp.height = (int) glassH;
            glass.setLayoutParams(lp);
            // Corner radius scales with the focused tile.
            glass.setRadius(AppAdapter.cornerRadius(tile.getWidth(), density) * focusScale);
        }
        glassCardW = tile.getWidth();

        View panel = (View) tile.getParent();
        // && binds tighter than ||, so appGlow alone gives a tone, while cinematic needs white
        // focus off and a dock-row position; a pond or festive mode always suppresses it.
        boolean hasToneColor = pond == null && !festive && (appGlow || cinematic
                && !cinematicWhiteFocus
                && (singleRow || position < COLUMNS));
        int tone = hasToneColor ? adapter.ambientColorAt(position) : 0;
        // When no tone applies, tone is 0, so the accent is reset to 0 rather than left on the
        // previous app's colour.
        if ((cinematic || appGlow) && !festive && tone != glassAccent) {
            glassAccent = tone;
            glass.setAccent(tone);
        }

        // Cancel the springs so a run still in flight can't pull the glass off the position set
        // here.
        if (!glassShown) { // first focus: appear in place
            springX.cancel(); springY.cancel();
            glass.setTranslationX(gx);
            glass.setTranslationY(gy);
            if (animations && !reducedMotion) glass.animate().alpha(1f).setDuration(180).start();
            else glass.setAlpha(1f);
            glassShown = true;
        } else if (!animations) { // animations off: snap, no spring
            springX.cancel(); springY.cancel();
            glass.setTranslationX(gx);
            glass.setTranslationY(gy);
        } else {
            // Target where the tile lands after the pending scroll.
            springX.animateToFinalPosition(gx - glassScrollShiftX);
            springY.animateToFinalPosition(gy - glassScrollShift);
        }

        if (dockRow && (singleRow || position < COLUMNS)) {
            // Dock rows scroll to a fixed top line.
            int targetTop = (int) (6 * density);
            // Example at density 2: a panel top of 200, a target of 12 and top padding of 20 give
            // a scroll of 168px.
            int dy = panel.getTop() - targetTop - grid.getPaddingTop();
            // A single row never scrolls here; only the hero position follows the tile.
            boolean shouldScroll = !singleRow && Math.abs(dy) > (int) (8 * density); // scroll only when off by more than 8dp
            if (shouldScroll) {
                if (animations && !reducedMotion) grid.smoothScrollBy(0, dy, false);
                else grid.scrollBy(0, dy);
            }

            // After scroll, tile lands at top = tileRect.top - dy
            float newTileTop = shouldScroll ? tileRect.top - dy : tileRect.top;
            String name = position >= 0 && position < adapter.items.size()
                    ? ((AppAdapter.Entry) adapter.items.get(position)).label : "";
            int tone2 = adapter.ambientColorAt(position);
            // The hero sits 40dp above the tile's post-scroll top. At density 2, a tile top of 300
            // and a hero height of 100 give 300 - 28 - 52 - 100 = 120.
            float heroY = newTileTop - 14 * density - 26 * density - hero.getHeight();

            boolean sameName = name.contentEquals(heroName.getText());

            // ---- Hero poster: fade in / cross-fade ----
            if (cinematic && heroArtAlpha > 0f) {
                String artKey = adapter.keyAt(position);
                if (artKey != null) {
                    heroArt.animate().cancel();
                    if (artKey.equals(heroArtKey)) {
                        fadeHeroArt(420); // same tile: settle to rest opacity
                    } else {
                        Bitmap cached = heroArtCache.get(artKey);
                        if (cached == null) {
                            Drawable art = null;
                            if (position >= 0 && position < adapter.items.size()) {
                                AppAdapter.Entry entry = (AppAdapter.Entry) adapter.items.get(position);
                                art = entry.banner != null ? entry.banner : entry.icon;
                            }
                            if (art != null) {
                                // Draw a copy from the constant state so resizing it leaves the
                                // tile's own drawable alone. Without a constant state the shared
                                // drawable is drawn, and its bounds are restored afterwards.
                                if (art.getConstantState() != null)
                                    art = art.getConstantState().newDrawable().mutate();
                                // Composite over black so transparent areas stay dark.
                                Rect keep = new Rect(art.getBounds());
                                // 192x108 is 16:9. Halving twice to 48x27 leaves 1296 pixels to
                                // process per frame of work.
                                Bitmap flattened = Bitmap.createBitmap(192, 108,
                                        Bitmap.Config.ARGB_8888);
                                Canvas flat = new Canvas(flattened);
                                flat.drawColor(0xFF000000);
                                art.setBounds(0, 0, flattened.getWidth(), flattened.getHeight());
                                art.draw(flat);
                                art.setBounds(keep);
                                // Two-step bilinear downscale softens the backdrop.
                                Bitmap stepped = Bitmap.createScaledBitmap(flattened, 96, 54, true);
                                flattened.recycle();
                                Bitmap blurred = Bitmap.createScaledBitmap(stepped, 48, 27, true);
                                stepped.recycle();
                                int[] px = new int[48 * 27];
                                blurred.getPixels(px, 0, 48, 0, 0, 48, 27);
                                for (int i = 0; i < px.length; i++) { // boost saturation by 70%
                                    int c = px[i];
                                    int rr = Color.red(c), gg = Color.green(c), bb = Color.blue(c);
                                    // Rec. 709 luma weights. For r=200, g=100, b=100 the gray is
                                    // about 121.3, and red becomes 121.3 + 78.7 * 1.7, about
                                    // 255.1, before Lunar.clamp.
                                    float gray = 0.2126f * rr + 0.7152f * gg + 0.0722f * bb;
                                    px[i] = Color.rgb(Lunar.clamp(gray + (rr - gray) * 1.7f),
                                            Lunar.clamp(gray + (gg - gray) * 1.7f),
                                            Lunar.clamp(gray + (bb - gray) * 1.7f));
                                }
                                // Each pass runs boxBlur twice, once with true and once with
                                // false, and the result is repeated three times.
                                for (int pass = 0; pass < 3; pass++)
                                    px = Lunar.boxBlur(Lunar.boxBlur(px, true), false);
                                // setPixels needs a mutable bitmap, and createScaledBitmap may
                                // return an immutable one.
                                Bitmap out = blurred.isMutable() ? blurred : blurred.copy(Bitmap.Config.ARGB_8888, true);
                                if (out != blurred) blurred.recycle();
                                out.setPixels(px, 0, 48, 0, 0, 48, 27);
                                cached = out;
                            }
                            // Only successful renders are cached, so a tile with no art is retried
                            // on its next focus.
                            if (cached != null) heroArtCache.put(artKey, cached);
                        }
                        heroArtKey = artKey;
                        // cached is reassigned above, so the end-action lambda needs this
                        // effectively final copy.
                        Bitmap shown = cached;
                        // If the art is already invisible, skip the fade-out and swap the bitmap
                        // immediately.
                        if (animations && !reducedMotion && heroArt.getAlpha() != 0f) {
                            heroArt.animate().alpha(0f).setDuration(140)
                                    .withEndAction(() -> {
                                        heroArt.setImageBitmap(shown);
                                        fadeHeroArt(600);
                                    }).start();
                        } else {
                            heroArt.setImageBitmap(cached);
                            fadeHeroArt(600);
                        }
                    }
                }
            }

            if (animations && !reducedMotion) {
                if (!heroShown) {
                    // Scrolling into dock: pop the hero in
                    stopAmbientAnimation();
                    hero.animate().cancel(); ambient.animate().cancel();
                    fillHero(name, position);
                    hero.setY(heroY); hero.setTranslationX(0);
                    hero.animate().alpha(1f).setDuration(260).start();
                    if (ambientGlow) { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(600).start(); }
                    heroShown = true;
                } else if (!sameName) {
                    // Within dock cross-fade, but translate instead of Y-jump
                    if (advancedEffects) hero.animate().cancel();
                    hero.animate().alpha(0f).translationX(-12 * density).setDuration(120)
                            .withEndAction(() -> {
                                fillHero(name, position);
                                hero.setY(heroY); hero.setTranslationX(12 * density); // slide from right
                                hero.animate().alpha(1f).translationX(0).setDuration(180)
                                        .setInterpolator(new DecelerateInterpolator()).start();
                            }).start();
                    // Ambient colour eases to the new app's tone
                    if (ambientGlow && advancedEffects) {
                        stopAmbientAnimation();
                        ambient.animate().cancel();
                        // Both branches bring the glow back to full; only a different tone
                        // animates the colour.
                        if (tone2 == ambientColor) {
                            ambient.animate().alpha(1f).setDuration(180).start();
                        } else {
                            ambient.animate().alpha(1f).setDuration(180).start();
                            ambientAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), ambientColor, tone2);
                            ambientAnimator.setDuration(360);
                            ambientAnimator.addUpdateListener(a -> setAmbient((int) a.getAnimatedValue()));
                            ambientAnimator.start();
                        }
                    } else if (ambientGlow && tone2 != ambientColor) {
                        ambient.animate().alpha(0.35f).setDuration(200)
                                .withEndAction(() -> { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(420).start(); }).start();
                    }
                } else {
                    // Same app: just follow the tile
                    hero.setY(heroY);
                    if (hero.getAlpha() < 1f) hero.animate().alpha(1f).setDuration(260).start();
                    if (ambientGlow && tone2 == ambientColor && ambient.getAlpha() < 1f)
                        ambient.animate().alpha(1f).setDuration(600).start();
                }
            } else { // instant
                hero.animate().cancel(); ambient.animate().cancel();
                fillHero(name, position);
                hero.setY(heroY); hero.setTranslationX(0); hero.setAlpha(1f);
                if (ambientGlow) { setAmbient(tone2); ambient.setAlpha(1f); }
                heroShown = true;
            }
        } else {
            // Outside the dock: hide the hero and reveal the tile
            int tone2 = adapter.ambientColorAt(position);
            stopAmbientAnimation();
            hero.animate().cancel(); ambient.animate().cancel();
            hero.setAlpha(0f); heroArt.animate().cancel(); heroArt.setAlpha(0f);
            heroShown = false;
            if (ambientGlow) {
                if (animations && !reducedMotion) {
                    if (tone2 != ambientColor || ambient.getBackground() == null) {
                        // The duration is 0 when the glow is already at or below 0.35, so the
                        // colour swap happens at once.
                        ambient.animate().alpha(0.35f).setDuration(ambient.getAlpha() > 0.35f ? 200 : 0)
                                .withEndAction(() -> { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(420).start(); }).start();
                    } else {
                        ambient.animate().alpha(1f).setDuration(300).start();
                    }
                } else {
                    setAmbient(tone2); ambient.setAlpha(1f);
                }
            }
            int vm = (int) (6 * density);
            // The margin is two units above the panel and one below, so the scroll also reveals
            // the space around the tile.
            revealRect.set(0, -vm * 2, panel.getWidth(), panel.getHeight() + vm);
            // With reduced motion the grid jumps to the rectangle instead of animating.
            grid.requestChildRectangleOnScreen(panel, revealRect, reducedMotion);
        }
    }

    // -------------------------------------------------------------------
    // Long-press: tile and folder context menus
    // -------------------------------------------------------------------

    @Override
    public final void onTileLongPress(View tile, int position) {
        if (reordering) return;
        String key = adapter.keyAt(position);
        String pkg = adapter.packageAt(position);
        // Folder keys are com.daldano.tv or com.daldano.home followed by /Folder. and 32 lowercase hex
        // digits. They get a dialog and return before the package checks below.
        if (key != null && key.matches("com\\.gentv\\.(?:tv|home)/Folder\\.[a-f0-9]{32}")) {
            try {
                JSONObject data = Lunar.snapshot(this);
                JSONObject folder = data.getJSONObject("config").getJSONObject("folders").getJSONObject(key);
                String[] items = {getString(R.string.desktop_folder_rename), getString(R.string.desktop_folder_edit), getString(R.string.tile_move), getString(R.string.desktop_folder_dissolve)};
                new AlertDialog.Builder(this).setTitle(folder.getString("name"))
                        .setItems(items, (dialog, choice) -> {
                            if (choice == 0) Lunar.renameFolder(this, key, null);
                            else if (choice == 1) Lunar.editFolder(this, key, null);
                            else if (choice == 2) reordering = true;
                            else if (choice == 3) {
                                try {
                                    DesktopSnapshot current = new DesktopSnapshot(Lunar.snapshot(this));
                                    DesktopChange.dissolveFolder(this, current, key);
                                } catch (Exception e) {
                                    Toast.makeText(this, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.library_save_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (key == null) return;
        // Tiles with no package, or belonging to this app itself, get no menu.
        if (pkg == null || pkg.equals(getPackageName())) return;

        // Same glass popup as settings.
        View popup = getLayoutInflater().inflate(R.layout.popup_inputs, root, false);
        LinearLayout rows = popup.findViewById(R.id.rows);
        PopupWindow pw = glassPopup(popup, (int) (200 * density));

        // Move into the dock, or replace a dock tile.
        if (dockRow && position < adapter.movableCount()) {
            boolean inDock = position < COLUMNS;
            int label = inDock ? R.string.tile_replace_in_dock : R.string.tile_add_to_dock;
            addSettingsMenuRow(rows, pw, label, () -> {
                try {
                    DesktopSnapshot data = new DesktopSnapshot(Lunar.snapshot(this));
                    ArrayList<String> movable = data.movableOrder();
                    // Index into the freshly loaded movable order, not the adapter position. If
                    // the key is no longer movable, nothing happens.
                    int from = movable.indexOf(key);
                    if (from < 0) return;
                    // A tile already in the dock moves to the index just after the current dock
                    // tiles; any other tile moves to index 0.
                    int target = inDock ? data.dockRow(COLUMNS).size() : 0;
                    DesktopChange.moveKeyTo(adapter, from, target);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Move to the front of the list.
        if (position < adapter.movableCount()) {
            addSettingsMenuRow(rows, pw, R.string.tile_move, () -> {
                try {
                    DesktopSnapshot data = new DesktopSnapshot(Lunar.snapshot(this));
                    ArrayList<String> movable = data.movableOrder();
                    int from = movable.indexOf(key);
                    if (from >= 0) DesktopChange.moveKeyToFront(adapter, from);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (appLibraryEnabled)
            addSettingsMenuRow(rows, pw, R.string.library_remove_shortcut, () -> Lunar.removeLibraryShortcut(this, pkg));

        addSettingsMenuRow(rows, pw, R.string.desktop_rename, () -> Lunar.renameApp(this, key, null));
        addSettingsMenuRow(rows, pw, R.string.desktop_move_folder, () -> Lunar.chooseFolder(this, key, null));

        // If artwork was replaced, allow reverting by clearing the stored image
        if (Lunar.inputSettings(this).optJSONObject("images").has(key))
            addSettingsMenuRow(rows, pw, R.string.desktop_original_image, () -> Lunar.originalImage(this, key, null));

        // Open this app's App Info screen.
        Intent info = Lunar.appInfo(this, pkg);
        if (info != null)
            addSettingsMenuRow(rows, pw, R.string.library_app_info, () -> startActivity(info));

        // Measure at natural size first, so the width below is at least 200dp and the height is
        // known for the placement check.
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        pw.setWidth(Math.max((int) (200 * density), popup.getMeasuredWidth()));

        int[] pos = new int[2];
        tile.getLocationInWindow(pos);
        // Open below the chosen tile when there's room; otherwise animate upward
        // so the last rows never run off-screen.
        int gap = (int) (10 * density);
        int popupH = popup.getMeasuredHeight();
        int belowY = pos[1] + tile.getHeight() + gap;
        // Example: a tile top of 700, a tile height of 200 and a gap of 20 put the popup at 920. A
        // 300px popup would end at 1220, past a 1080 root, so it opens above at 380.
        if (belowY + popupH <= root.getHeight()) {
            dropIn(pw, popup, tile, Gravity.START);
        } else {
            int fromTop = Math.max(0, pos[1] - gap - popupH);
            // Pivot on the bottom edge so the popup grows upward toward the tile.
            popup.setAlpha(0f); popup.setPivotY(popupH);
            popup.setScaleY(0.92f); popup.setTranslationY(8 * density);
            pw.showAtLocation(root, Gravity.NO_GRAVITY, pos[0], fromTop);
            popup.animate().alpha(1f).scaleY(1f).translationY(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        // The rename and move-to-folder rows are always added, so child 0 exists.
        rows.getChildAt(0).requestFocus();
    }

    // -------------------------------------------------------------------
    // Memory hygiene: when the home screen is not started and memory runs
    // low, drop tile data, cached artwork and wallpaper bitmaps.
    // -------------------------------------------------------------------

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (started) return; // in use
        // RUNNING_LOW and RUNNING_CRITICAL are below TRIM_MEMORY_BACKGROUND, so they are listed
        // separately.
        boolean ours = level >= TRIM_MEMORY_BACKGROUND
                || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL;
        if (!ours) return;
        adapter.folderApps.clear();
        DesktopExtras.images.evictAll();
        adapter.overflowItems.clear();
        adapter.visibleFolderPackages.clear();
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        // Drop the grid's views and recycled holders.
        grid.setAdapter(null);
        grid.getRecycledViewPool().clear();
        heroArtCache.clear();
        heroArtKey = null;
        if (wallpaperPlayer != null) {
            if (wallpaperPlayer.current != null) {
                wallpaperPlayer.image.setImageDrawable(null);
                wallpaperPlayer.current = null;
                wallpaperPlayer.displayed = "";
                wallpaperPlayer.root.setBackgroundColor(wallpaperPlayer.backgroundColor);
            }
            remoteWallpaper.finishTransition();
            remoteWallpaper.image.setImageDrawable(null);
            remoteWallpaper.displayed = "";
            remoteWallpaper.shownAt = 0;
        }
        // Tiles are rebuilt on the next refresh.
        tileRefresh.stale = true;
    }

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        // Any key or touch restarts the idle screensaver countdown.
        restartIdleScreensaver();
    }

}
