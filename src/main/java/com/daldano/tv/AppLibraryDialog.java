package com.daldano.tv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The app library ("More apps"): a shelf along the bottom of the screen listing every launchable
 * app of the catalog (Lunar.catalog), including those that do not fit the home grid. A row opens
 * its app, or adds it to or removes it from home (library_apps.txt and library_home_removed.txt
 * through Sky.save); a long press offers open, home and app info. A highlight frame follows the
 * focused row with a spring. Closing runs the close callback, which returns focus to where the
 * library was opened from.
 */
public final class AppLibraryDialog {
    public final Activity activity;
    public final boolean animations;
    /** Tells whether a package is on home (a tile or in a visible folder). */
    public final Predicate<String> onHome;
    /** A click always toggles home membership (app_library_selection). */
    public final boolean selectionMode;
    /** A click opens even an app that is not on home (library_ok_opens). */
    public final boolean okOpens;
    public final boolean rtl;
    public final List<ResolveInfo> apps = new ArrayList<>();
    /** Loaded icons by component, dropped when the library closes. */
    public final HashMap<String, Drawable> icons = new HashMap<>();
    public final PopupWindow popup;
    public final ViewGroup shelf;
    public final View highlight;
    public final SpringAnimation spring;
    public RecyclerView catalog;
    public PopupWindow actionPopup;
    public int selectedPosition;
    /** Horizontal scroll of the catalog since the highlight was placed (HighlightScrollListener case 2). */
    public int scrollOffset;
    public boolean highlightShown;
    public boolean closed;
    private final MainActivity home;
    private final boolean reducedMotion;
    private final Consumer<Intent> opener;
    private final Consumer<String> vpnChanged;

    /**
     * @param opener opens an intent the way home does (app info)
     * @param vpnChanged takes the package chosen as the VPN app when the library was opened from
     *     the VPN pill
     * @param onClosed runs once the library has been dismissed
     */
    public AppLibraryDialog(MainActivity home, boolean animations, boolean reducedMotion,
            Predicate<String> onHome, Consumer<Intent> opener, Consumer<String> vpnChanged,
            Runnable onClosed) {
        this.activity = home;
        this.home = home;
        this.animations = animations;
        this.reducedMotion = reducedMotion;
        this.onHome = onHome;
        this.opener = opener;
        this.vpnChanged = vpnChanged;
        Config cfg = Config.load(home);
        selectionMode = cfg.librarySelection;
        okOpens = cfg.libraryOkOpens;
        rtl = home.getResources().getBoolean(R.bool.rtl_menu_bar);

        LinearLayout content = new LinearLayout(home);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        content.setPadding(dp(32), dp(16), dp(32), dp(24));
        content.setBackground(panel(0xE6101820, 0, 0));
        TextView title = new TextView(home);
        title.setText(R.string.app_library);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(dp(8), 0, dp(8), dp(8));
        content.addView(title);
        shelf = new FrameLayout(home);
        catalog = new RecyclerView(home);
        catalog.setLayoutManager(new LinearLayoutManager(home, LinearLayoutManager.HORIZONTAL, false));
        catalog.setAdapter(new Catalog(this));
        catalog.setClipToPadding(false);
        catalog.setPadding(dp(8), dp(8), dp(8), dp(8));
        catalog.addOnScrollListener(new HighlightScrollListener(this, 2));
        shelf.addView(catalog, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The frame is drawn over the rows and never takes focus or touches.
        highlight = new View(home);
        highlight.setBackground(panel(0, dp(2), 0xFFFFFFFF));
        highlight.setAlpha(0f);
        highlight.setFocusable(false);
        highlight.setClickable(false);
        shelf.addView(highlight, new FrameLayout.LayoutParams(dp(1), dp(1)));
        content.addView(shelf);
        spring = new SpringAnimation(highlight, new ScrollShiftedTranslation(this, 2));
        spring.setSpring(new SpringForce()
                .setStiffness(SpringForce.STIFFNESS_MEDIUM)
                .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY));

        // Focusable, so D-pad keys and Back go to the library.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(0);
        popup.setOnDismissListener(new PopupDismissListener(this, onClosed, 1));
    }

    /** Fills the shelf from the catalog, sorted by label, shows it and, with focus, focuses the selected row. */
    public void load(boolean focus) {
        if (closed) return;
        apps.clear();
        apps.addAll(Lunar.catalog(activity).values());
        apps.sort((a, b) -> label(a).compareToIgnoreCase(label(b)));
        catalog.getAdapter().notifyDataSetChanged();
        if (!popup.isShowing()) {
            View content = popup.getContentView();
            popup.showAtLocation(home.root, Gravity.BOTTOM, 0, 0);
            if (animations && !reducedMotion) {
                content.setAlpha(0f);
                content.setTranslationY(dp(24));
                content.animate().alpha(1f).translationY(0f).setDuration(220L).start();
            }
        }
        if (focus && !apps.isEmpty()) {
            selectedPosition = Math.max(0, Math.min(selectedPosition, apps.size() - 1));
            catalog.scrollToPosition(selectedPosition);
            catalog.post(new LocalAdbOrFocusTask(this, catalog, selectedPosition, 1));
        }
    }

    /** Dismisses the library; the dismiss listener tears it down and runs the close callback. */
    public void close() {
        if (closed) return;
        dismissActions();
        popup.dismiss();
    }

    public void dismissActions() {
        PopupWindow actions = actionPopup;
        actionPopup = null;
        if (actions != null) actions.dismiss();
    }

    /** The name home would show for the app: its renamed name, else its cleaned label. */
    public String label(ResolveInfo info) {
        String pkg = info.activityInfo.packageName;
        String key = new ComponentName(pkg, info.activityInfo.name).flattenToShortString();
        return Lunar.name(activity, key,
                Cards.cleanLabel(String.valueOf(info.loadLabel(activity.getPackageManager())), pkg));
    }

    /** Starts the app and closes the library. Opened from the VPN pill, the app becomes the VPN app. */
    public void open(ResolveInfo info) {
        String pkg = info.activityInfo.packageName;
        if (home.libraryFromVpnPill) vpnChanged.accept(pkg);
        Intent intent = Intent.makeMainActivity(new ComponentName(pkg, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        new SharedHandoffTask(this, intent, info, 1).run();
    }

    /** Adds the app's package to home or removes it, saves that and rebuilds the home grid. */
    public void changeHome(ResolveInfo info, boolean add) {
        String pkg = info.activityInfo.packageName;
        if (Sky.save(activity, pkg, add)) {
            home.reloadApps(false, true, true);
            // Shown but past the grid's 30 tiles: the app takes the last place before the cut in
            // the saved order, and the tile that held it goes to the library.
            if (add && !onHome.test(pkg) && home.beginReorder()) {
                AppAdapter grid = home.adapter;
                for (int i = 0; i < grid.overflowItems.size(); i++) {
                    if (!grid.overflowItems.get(i).pkg.equals(pkg)) continue;
                    grid.items.add(Math.max(0, grid.movableCount() - 1), grid.overflowItems.remove(i));
                    break;
                }
                home.endReorder();
                home.reloadApps(false, true, true);
            }
            if (catalog != null) catalog.getAdapter().notifyItemRangeChanged(0, apps.size());
        } else {
            android.widget.Toast.makeText(activity, R.string.library_save_failed,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** The row's actions below it: open, add to or remove from home, app info. */
    void showActions(Row row) {
        int position = row.getBindingAdapterPosition();
        if (position < 0 || closed) return;
        dismissActions();
        selectedPosition = position;
        ResolveInfo info = apps.get(position);
        String pkg = info.activityInfo.packageName;
        boolean shown = onHome.test(pkg);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(6), dp(6), dp(6), dp(6));
        rows.setBackground(panel(0xF0202A33, 0, 0));
        PopupWindow actions = new PopupWindow(rows, dp(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        actions.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actions.setOutsideTouchable(true);
        actions.setAnimationStyle(0);
        // Each action first drops this popup; opening is posted so it runs once the popup is gone.
        addAction(rows, R.string.library_open, () -> shelf.post(new MainActivityDeferredActions.OpenLibraryApp(this, info)));
        addAction(rows, shown ? R.string.library_remove_home : R.string.library_add_home,
                new ActionTask(this, info, shown, 1));
        addAction(rows, R.string.library_app_info, () -> opener.accept(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null))));
        actions.setOnDismissListener(new PopupDismissListener(this, actions, 2));
        actionPopup = actions;
        actions.showAsDropDown(row.itemView, 0, dp(4));
        rows.getChildAt(0).requestFocus();
    }

    private void addAction(LinearLayout rows, int text, Runnable action) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(16);
        item.setPadding(dp(14), dp(10), dp(14), dp(10));
        item.setFocusable(true);
        item.setBackground(focusBackground());
        item.setOnClickListener(v -> {
            dismissActions();
            action.run();
        });
        rows.addView(item, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private GradientDrawable panel(int fill, int stroke, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(12));
        if (stroke > 0) shape.setStroke(stroke, strokeColor);
        return shape;
    }

    private Drawable focusBackground() {
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, panel(0x33FFFFFF, 0, 0));
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /** The catalog's adapter: one row per app. */
    public static final class Catalog extends RecyclerView.Adapter<Row> {
        public final AppLibraryDialog dialog;

        Catalog(AppLibraryDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public int getItemCount() {
            return dialog.apps.size();
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            AppLibraryDialog d = dialog;
            LinearLayout item = new LinearLayout(parent.getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(d.dp(8), d.dp(10), d.dp(8), d.dp(10));
            item.setFocusable(true);
            item.setBackground(d.focusBackground());
            ImageView icon = new ImageView(parent.getContext());
            item.addView(icon, new LinearLayout.LayoutParams(d.dp(64), d.dp(64)));
            TextView label = new TextView(parent.getContext());
            label.setTextColor(Color.WHITE);
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            item.addView(label, new LinearLayout.LayoutParams(d.dp(120), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView marker = new TextView(parent.getContext());
            marker.setText(R.string.library_on_home);
            marker.setTextColor(0xFF9FD5FF);
            marker.setTextSize(12);
            item.addView(marker);
            Row row = new Row(item, icon, label, marker);
            item.setOnKeyListener(new TileKeyListener(this, row, 1));
            item.setOnLongClickListener(v -> {
                d.showActions(row);
                return true;
            });
            item.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus || row.getBindingAdapterPosition() < 0) return;
                d.selectedPosition = row.getBindingAdapterPosition();
                d.shelf.post(new MainActivityDeferredActions.MoveHighlight(d, v));
            });
            return row;
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            AppLibraryDialog d = dialog;
            ResolveInfo info = d.apps.get(position);
            String pkg = info.activityInfo.packageName;
            String key = new ComponentName(pkg, info.activityInfo.name).flattenToShortString();
            Drawable icon = d.icons.get(key);
            if (icon == null) {
                icon = info.loadIcon(d.activity.getPackageManager());
                d.icons.put(key, icon);
            }
            row.icon.setImageDrawable(icon);
            row.label.setText(d.label(info));
            row.marker.setVisibility(d.onHome.test(pkg) ? View.VISIBLE : View.INVISIBLE);
            row.itemView.setOnClickListener(new SharedClickListener(this, pkg, info, 1));
        }
    }

    /** One app of the catalog: icon, label and the "on home" marker. */
    public static final class Row extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label, marker;

        Row(View item, ImageView icon, TextView label, TextView marker) {
            super(item);
            this.icon = icon;
            this.label = label;
            this.marker = marker;
        }
    }
}
