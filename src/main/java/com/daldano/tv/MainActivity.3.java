package com.daldano.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements AppAdapter.TileListener {

    /** Columns per row. */
    public static int COLUMNS = 4;
    /** Last grid-focused position, kept so returning to the launcher restores focus. */
    public static int lastFocused = 0;
    /** Key of the last focused tile. */
    public static String lastFocusedKey = null;

    public RecyclerView grid;
    public AppAdapter adapter;

    // hero info panel
    public View hero, ambient;
    public ImageView heroArt;
    public TextView heroName, heroMeta;
    public LinearLayout heroDots;
    public boolean heroDotsShown = true;

    // reduced motion: hero and glass hide without fading
    public boolean reducedMotion;
    public boolean ambientGlow;
    public boolean cinematic;
    public boolean animations;
    public boolean rtlAppGrid;
    public boolean singleRow;
    public float density;

    public View btnInputs;
    public List inputSources;          // "name = id" lines from prefs
    public boolean heroShown;
    public boolean glassShown;
    public PopupWindow openPopup;          // the popup currently on screen
    public String liveTvPkg;          // configured TV provider package ("" = disabled)
    public String liveTvAction;       // alternate action to try if no leanback launcher
    public GlassView glass;
    public boolean settingsRecreationPending;
    public long settingsRevision;
    public boolean reordering;
    // Scroll listener that settles focus once a scrolled-to row is laid out, and whether
    // focus should still land on the library tile.
    public RecyclerView.OnScrollListener pendingFocusScroll;
    public boolean libraryFocusPending;
    public AppLibraryDialog appLibrary;

    public final void fillHero(String label, int pos) {
        heroName.setText(label);
        if (!cinematic) return;   // only the cinematic hero shows the recents line and dots
        // Recents line: when this app was last opened. Never-opened tiles show no line.
        String pkg = adapter.packageAt(pos);
        long last = pkg == null
                ? 0 : getSharedPreferences("last_opened", MODE_PRIVATE).getLong(pkg, 0);
        if (last <= 0) {
            heroMeta.setVisibility(View.INVISIBLE);
        } else {
            long now = System.currentTimeMillis();
            // Clamp to at least a minute ago so a fresh stamp never reads as in the future.
            long ago = Math.min(last, now - DateUtils.MINUTE_IN_MILLIS);
            String rel;
            // Example: last opened 40 minutes ago formats at minute resolution; 5 hours ago falls
            // to day resolution and gets the time of day appended.
            if (now - ago < DateUtils.HOUR_IN_MILLIS) {
                // Under an hour: minute resolution.
                rel = DateUtils.getRelativeTimeSpanString(
                        ago, now, DateUtils.MINUTE_IN_MILLIS).toString();
            } else {
                rel = DateUtils.getRelativeTimeSpanString(
                        ago, now, DateUtils.DAY_IN_MILLIS).toString();
                // Day buckets get the time of day appended; in English "Yesterday"/"Today"
                // are lowercased to read as part of the sentence.
                boolean dayBucket = Locale.getDefault().getLanguage().equals("en")
                        && (rel.startsWith("Yesterday") || rel.startsWith("Today"));
                // Only the first character is lowercased, so "Yesterday" becomes "yesterday" and
                // the rest of the string is kept as formatted.
                if (dayBucket) rel = Character.toLowerCase(rel.charAt(0)) + rel.substring(1);
                rel += ", " + DateUtils.formatDateTime(this, ago, DateUtils.FORMAT_SHOW_TIME);
            }
            // Relative time in solid white, the rest in the view's own colour.
            String meta = getString(R.string.last_opened, rel);
            SpannableString styled = new SpannableString(meta);
            // The relative text is found by searching the formatted string; if the string resource
            // does not contain it verbatim, no span is applied and the whole line keeps one
            // colour.
            int at = meta.indexOf(rel);
            if (at >= 0) styled.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                    at, at + rel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            heroMeta.setText(styled);
            heroMeta.setVisibility(View.VISIBLE);
        }
        if (!heroDotsShown) return;   // preference off: skip the whole indicator
        // Position indicator: one dot per docked column, the focused one lit and widened.
        int cols = Math.min(adapter.emptySlots > 0
                ? adapter.docked : adapter.dockSize, COLUMNS);
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not jump when the
        // count drops to one.
        heroDots.setVisibility(cols > 1 ? View.VISIBLE : View.INVISIBLE);
        // Rebuild when the column count changes; RTL mirrors by index.
        if (heroDots.getChildCount() != cols) {
            heroDots.removeAllViews();
            for (int i = 0; i < cols; i++) {
                View dot = new View(this);
                GradientDrawable d = new GradientDrawable();
                // A 3dp radius on a 6dp square draws a circle; the lit dot, widened to 20dp,
                // becomes a pill.
                d.setCornerRadius(3 * density);
                dot.setBackground(d);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) (6 * density), (int) (6 * density));
                // The margin goes only before the second and later dots, so there is none at the
                // row's leading edge.
                if (i > 0) lp.leftMargin = (int) (6 * density);
                heroDots.addView(dot, lp);
            }
        }
        for (int i = 0; i < cols; i++) {
            // In RTL, logical column i maps to child cols-1-i. Example: 4 columns, pos 0 lights
            // child 3. A pos at or beyond cols lights no dot.
            View dot = heroDots.getChildAt(rtlAppGrid ? cols - 1 - i : i);
            boolean lit = i == pos;
            ((GradientDrawable) dot.getBackground()).setColor(
                    lit ? 0xFFFFFFFF : 0x4DFFFFFF);
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            int w = (int) ((lit ? 20 : 6) * density);
            // Layout params are reset only when the width actually changes, so refocusing the same
            // column requests no relayout.
            if (lp.width != w) { lp.width = w; dot.setLayoutParams(lp); }
        }
    }

    /** First visible top-row button other than Inputs; falls back to Settings. */
    public final View firstTopButton() {
        ViewGroup row = (ViewGroup) findViewById(R.id.topButtons);
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v != btnInputs && v.getVisibility() == View.VISIBLE) return v;
        }
        // This fallback is returned even when Settings is not visible.
        return findViewById(R.id.btnSettings);
    }

    /** Focuses the library tile at the end of the grid; falls back to the last apps tile
     *  when there is no library tile. When its row is off-screen the view isn't laid out
     *  yet, so it scrolls there and settles focus once the row exists. */
    public final void focusLibrary() {
        cancelPendingFocusScroll();
        View lib = null;
        // The library tile sits one past the last apps item, so its position equals the item
        // count.
        int pos = adapter.items.size();
        if (adapter.isLibraryAt(pos)) {
            RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(pos);
            if (vh != null) {
                View tile = vh.itemView.findViewById(R.id.btnLibrary);
                Rect r = new Rect();
                // The tile counts only when fully on screen; a clipped tile is handled as
                // off-screen and scrolled to.
                if (tile.getGlobalVisibleRect(r) && r.height() >= tile.getHeight()) lib = tile;
            }
        } else {
            // No library tile at the end of the list: settle on the last apps tile.
            libraryFocusPending = false;
            focusTile(Math.max(0, adapter.items.size() - 1));
            return;
        }
        if (lib != null) {
            if (lib.requestFocus()) libraryFocusPending = false;
        } else if (!animations) {
            grid.scrollToPosition(pos);
            // Posted so the lookup runs after the jump has been laid out.
            grid.post(new Runnable() { public void run() {
                // While the dialog is open this attempt is dropped, not retried.
                if (appLibrary != null) return;
                View v2 = null;   // may still be off-screen after the jump
                RecyclerView.ViewHolder vh2 = grid.findViewHolderForAdapterPosition(pos);
                if (vh2 != null) v2 = vh2.itemView.findViewById(R.id.btnLibrary);
                if (v2 != null && v2.requestFocus()) libraryFocusPending = false;
                else firstTopButton().requestFocus();
            }});
        } else {
            pendingFocusScroll = new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (appLibrary != null) return;   // dialog open: try next frame
                    RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
                    if (vh == null) return;
                    // The listener is removed before focusing, so scrolling caused by the focus
                    // change does not run it again.
                    cancelPendingFocusScroll();
                    View b = vh.itemView.findViewById(R.id.btnLibrary);
                    if (b.requestFocus()) libraryFocusPending = false;
                }
            };
            grid.addOnScrollListener(pendingFocusScroll);
            grid.smoothScrollToPosition(pos);
        }
    }

    /** Focuses the focusable apps tile nearest the given position. When its row is
     *  off-screen, scrolls there first per the animations pref, settling on the tile as it
     *  becomes visible. */
    public final void focusTile(int target) {
        // Focusing an apps tile replaces any library focus still pending.
        libraryFocusPending = false;
        // Only one scroll listener may be pending; a stale one could otherwise steal focus after
        // this call.
        cancelPendingFocusScroll();
        if (adapter.items.size() == 0) {
            // Empty grid: the library tile is the only tile left; otherwise the button row.
            if (adapter.isLibraryAt(0)) focusLibrary(); else firstTopButton().requestFocus();
            return;
        }
        // Example: target 10 with 6 items clamps to 5, then moves to the nearest focusable
        // position.
        int pos = adapter.focusablePosition(Math.max(0,
                Math.min(target, adapter.items.size() - 1)));
        RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(pos);
        if (vh != null) {
            View card = vh.itemView.findViewById(R.id.card);
            // requestFocus on an already focused view changes nothing, so onTileFocused is called
            // directly to refresh the hero.
            if (card.isFocused()) onTileFocused(card, pos); else card.requestFocus();
            return;
        }
        if (!animations) {
            grid.scrollToPosition(pos);
            grid.post(new Runnable() { public void run() {
                RecyclerView.ViewHolder v2 = grid.findViewHolderForAdapterPosition(pos);
                (v2 != null ? v2.itemView.findViewById(R.id.card) : firstTopButton())
                        .requestFocus();   // over-long lists can still leave it off-screen
            }});
        } else {
            // Off-screen: scroll there, then settle focus on the tile once it is laid out.
            pendingFocusScroll = new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (appLibrary != null) return;   // dialog open: re-check next frame
                    RecyclerView.ViewHolder v2 = rv.findViewHolderForAdapterPosition(pos);
                    if (v2 == null) return;
                    cancelPendingFocusScroll();
                    View c = v2.itemView.findViewById(R.id.card);
                    if (c.isFocused()) onTileFocused(c, pos); else c.requestFocus();
                }
            };
            grid.addOnScrollListener(pendingFocusScroll);
            grid.smoothScrollToPosition(pos);
        }
    }

    /** Grid position of the apps tile currently holding focus, or -1 when focus is
     *  elsewhere. */
    public final int focusedTilePosition() {
        View v = getCurrentFocus();
        if (v == null || v.getId() != R.id.card || !(v.getParent() instanceof View)) return -1;
        // The card's parent is the grid's item view; a view the grid does not hold yields -1.
        return grid.getChildAdapterPosition((View) v.getParent());
    }

    /** A popup shell: transparent window background, outside-touch dismiss, no animation or
     *  elevation; it becomes the open popup. */
    public final PopupWindow glassPopup(View content, int width) {
        // The last argument makes the window focusable, so D-pad keys and Back go to the popup.
        PopupWindow popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(0);
        popup.setElevation(0);
        popup.setOnDismissListener(() -> {
            hideGlass();
            // A newer popup may already be open; only clear the reference when this one is still
            // it.
            if (openPopup == popup) openPopup = null;
        });
        openPopup = popup;
        return popup;
    }

    public final void hideHero() {
        if (!heroShown) return;
        stopAmbientAnimation();
        // Running fades are cancelled first so a fade-in still in flight cannot override the
        // fade-out.
        hero.animate().cancel();
        ambient.animate().cancel();
        heroArt.animate().cancel();
        heroShown = false;
        if (animations && !reducedMotion) {
            hero.animate().alpha(0).setDuration(160).start();
            // With ambient glow off, the ambient view is not faded on this path.
            if (ambientGlow) ambient.animate().alpha(0).setDuration(300).start();
            heroArt.animate().alpha(0).setDuration(300).start();
        } else {
            hero.setAlpha(0f);
            ambient.setAlpha(0f);
            heroArt.setAlpha(0f);
        }
    }

    public final void hideGlass() {
        if (!glassShown) return;
        glassShown = false;
        glass.animate().cancel();
        if (animations && !reducedMotion) glass.animate().alpha(0).setDuration(160).start();
        else glass.setAlpha(0f);
    }

    /** Runs a mutation while keeping the first visible tile anchored at its current offset. */
    public final void keepScroll(Runnable block) {
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        int topPos = lm.findFirstVisibleItemPosition();
        int topOffset = 0;
        View anchor = null;
        if (topPos != RecyclerView.NO_POSITION) {
            anchor = lm.findViewByPosition(topPos);
            // Offset is measured from the leading edge inside the padding; for an RTL single row
            // that edge is the right side. Example: decorated top 40, padding top 24, offset 16.
            if (anchor != null) topOffset = singleRow
                    ? (rtlAppGrid ? grid.getWidth() - grid.getPaddingRight() - lm.getDecoratedRight(anchor)
                                  : lm.getDecoratedLeft(anchor) - grid.getPaddingLeft())
                    : lm.getDecoratedTop(anchor) - grid.getPaddingTop();
        }
        block.run();
        // The position is restored, not the item; if the block inserts or removes items above it,
        // another item lands at that offset.
        if (anchor != null) lm.scrollToPositionWithOffset(topPos, topOffset);
    }

    // ---------- TV provider ----------

    /** Launch intent for the configured TV provider, or null when disabled in Settings or
     *  when nothing resolves. Prefers getLeanbackLaunchIntentForPackage; falls back to the
     *  configured alternate action against that package. */
    public final Intent liveTvIntent() {
        if (liveTvPkg.isEmpty()) return null;
        PackageManager pm = getPackageManager();
        Intent i = pm.getLeanbackLaunchIntentForPackage(liveTvPkg);
        if (i == null && !liveTvAction.isEmpty()) {
            Intent alt = new Intent(liveTvAction).setPackage(liveTvPkg);
            // The alternate intent is used only when some activity resolves it.
            if (pm.resolveActivity(alt, 0) != null) i = alt;
        }
        return i;
    }

    /** Strips a button down to its icon: the label moves to the content description and the
     *  button shrinks to a fixed narrow width. */
    public final void makeIconOnly(TextView view) {
        view.setContentDescription(view.getText());
        view.setText(null);
        // Any earlier maximum width is lifted so the fixed width below applies. Example: density 2
        // gives 20px padding and an 84px width.
        view.setMaxWidth(Integer.MAX_VALUE);
        int pad = Math.round(10 * density);
        view.setPaddingRelative(pad, 0, pad, 0);
        view.setCompoundDrawablePadding(0);
        view.getLayoutParams().width = Math.round(42 * density);
    }

    // ---------- device ----------

    /** Source id mapped to this input in the prefs lines, -1 for "-", or null when unmapped
     *  or unparsable. */
    public final Integer mappedSource(String pkg) {
        List m = inputSources;
        if (pkg == null || m == null) return null;
        // mapping keys name the input by the part after the last '/'
        String name = pkg.substring(pkg.lastIndexOf('/') + 1);
        Integer found = null;
        for (String line : (List<String>) m) {
            if (line == null) continue;
            int eq = line.indexOf('=');
            // Lines with no '=' or with an empty key are skipped; keys are trimmed and compared
            // case-sensitively.
            if (eq <= 0 || !line.substring(0, eq).trim().equals(name)) continue;
            String s = line.substring(eq + 1).trim();
            if (s.equals("-")) return -1;
            try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {}
            // The first line whose key matches decides; an unparsable value ends the search with
            // null, and later lines for the same name are ignored.
            break;
        }
        return found;
    }

    /** Moves the date into the clock's column, right below the clock, and hides the divider
     *  that stood between them. */
    public final void moveDateBelowClock() {
        // The date and clock texts are moved and aligned through their parent containers, not the
        // text views themselves.
        View date = (View) findViewById(R.id.date).getParent();
        View clock = (View) findViewById(R.id.clock).getParent();
        LinearLayout bar = (LinearLayout) clock.getParent();
        ((ViewGroup) date.getParent()).removeView(date);
        findViewById(R.id.clockDivider).setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(4 * density);
        // RTL menu bar: right-align both the clock and the date.
        if (getResources().getBoolean(R.bool.rtl_menu_bar)) {
            lp.gravity = Gravity.RIGHT;
            ((LinearLayout.LayoutParams) clock.getLayoutParams()).gravity = Gravity.RIGHT;
        }
        // The index is taken after removal, so the date lands directly after the clock even when
        // both started in this bar.
        bar.addView(date, bar.indexOfChild(clock) + 1, lp);
    }

    /** Settings asked to reopen the reorder editor: carry the flag over and recreate. */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 must match the request code Settings was started with.
        if (requestCode == 42
                && resultCode == RESULT_OK
                && data != null
                && data.getBooleanExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", false)) {
            // recreate() keeps this intent, so the flag set here reaches the new instance.
            getIntent().putExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", true);
            settingsRecreationPending = true;
            settingsRevision = getSharedPreferences("launcher_settings", MODE_PRIVATE).getLong(
                    "settings_revision", 0L);
            recreate();
        }
    }

    @Override
    public final void onBackPressed() {
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        // Back jumps to the first tile unless it already holds focus, reordering is on or the
        // app library is open.
        if (!reordering && appLibrary == null && lm != null && adapter.items.size() > 0
                && focusedTilePosition() != 0) {
            libraryFocusPending = false;
            cancelPendingFocusScroll();
            lm.scrollToPositionWithOffset(0, 0);
            // Saved focus state points at the first tile before the posted focus runs, even if
            // that falls back to a top button.
            lastFocused = 0;
            lastFocusedKey = adapter.getItemCount() > 0 ? adapter.keyAt(0) : null;
            grid.post(new Runnable() { public void run() {
                View c = null;
                RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(0);
                if (vh != null) c = vh.itemView.findViewById(R.id.card);
                (c != null ? c : firstTopButton()).requestFocus();
            }});
            return;
        }
        // Otherwise Back opens the screensaver.
        openScreensaver();
    }
}
