/*
 * One Runnable performs many MainActivity actions chosen by classId, so callers can post any of
 * them to a view or queue. The actions include reloading apps and queueing pond work onto the GL
 * thread through SharedTask. Others move focus, check the screensaver and clock, open settings
 * screens and dialogs, or run reordering. Some steps chain: 12 may post 24, and 22 and 26 post
 * MainActivityTask steps on the root view. Any classId not listed opens system settings.
 */
package com.daldano.tv;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.daldano.tv.pond.FishingSession;
import com.daldano.tv.pond.PondSurface;
import com.daldano.tv.pond.PondWorld;

public final class MainActivityRunner implements Runnable {
    public final int classId;
    public final MainActivity activity;

    public MainActivityRunner(MainActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (classId) {
            case 0:
                activity.reloadApps(false, true, true);
                return;
            case 1:
                {
                    // Cases 1 to 3 do nothing without a pond. Cases 7 and 8 queue the same work
                    // without that check, so they need a non-null pond when run.
                    PondSurface pond = activity.pond;
                    if (pond != null) {
                        PondWorld world = pond.pond.world;
                        // queueEvent hands the task to the GLSurfaceView's render thread instead
                        // of running it on this thread.
                        pond.queueEvent(new SharedTask(world, 12));
                    }
                    return;
                }
            case 2:
                {
                    GLSurfaceView pond = activity.pond;
                    if (pond != null) {
                        // Here the SharedTask receives the view itself, not its world or fishing
                        // session.
                        pond.queueEvent(new SharedTask(pond, 13));
                    }
                    return;
                }
            case 3:
                {
                    PondSurface pond = activity.pond;
                    if (pond != null) {
                        FishingSession fishing = pond.pond.fishing;
                        pond.queueEvent(new SharedTask(fishing, 10));
                    }
                    return;
                }
            case 4:
                activity.focusTile(0);
                return;
            case 5:
                // Opens only if the idle timer is still active and its deadline has passed when
                // this runs, so a post whose deadline was pushed later or cancelled does nothing.
                if (activity.screensaverIdle.active
                        && SystemClock.elapsedRealtime() >= activity.screensaverIdle.deadline) {
                    activity.openScreensaver();
                }
                return;
            case 6:
                activity.updateClockVisibility();
                return;
            case 7:
                {
                    PondSurface pond = activity.pond;
                    PondWorld world = pond.pond.world;
                    pond.queueEvent(new SharedTask(world, 12));
                    return;
                }
            case 8:
                {
                    PondSurface pond = activity.pond;
                    FishingSession fishing = pond.pond.fishing;
                    pond.queueEvent(new SharedTask(fishing, 10));
                    return;
                }
            case 9:
                // Shows the pond_catches and pond_points counters from launcher_settings, each
                // defaulting to 0, in a dialog with only an OK button.
                android.content.SharedPreferences prefs =
                        activity.getSharedPreferences("launcher_settings", android.content.Context.MODE_PRIVATE);
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.pond_achievements)
                        .setMessage(activity.getString(R.string.pond_achievements_summary,
                                prefs.getInt("pond_catches", 0), prefs.getInt("pond_points", 0)))
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            case 10:
                // The listener is registered before requestLayout so that it sees the layout pass
                // this triggers.
                activity.grid.getViewTreeObserver().addOnGlobalLayoutListener(
                        new TileFocusLayoutListener(activity));
                activity.grid.requestLayout();
                return;
            case 11:
                // Re-sync the focus glass when the focused card's size no longer matches it.
                if (activity.isDestroyed() || activity.adapter.appCount() == 0) return;
                if (activity.libraryFocusPending) return;
                // lastFocused is clamped into range; with 5 apps, a stored 9 becomes 4 and -1
                // becomes 0.
                final int sampledIndex = Math.max(0, Math.min(MainActivity.lastFocused,
                        activity.adapter.appCount() - 1));
                androidx.recyclerview.widget.RecyclerView.ViewHolder focusedHolder =
                        activity.grid.findViewHolderForAdapterPosition(sampledIndex);
                final android.view.View focusedView = focusedHolder == null ? null
                        : focusedHolder.itemView.findViewById(R.id.card);
                if (focusedView != null && focusedView.getWidth() > 0 && focusedView.isFocused()) {
                    final float overhang = 6 * activity.density;
                    final float scale = activity.adapter.focusScale();
                    final float focusedWidth = focusedView.getWidth() * scale;
                    final float focusedHeight = focusedView.getHeight() * scale;
                    // The glass is the scaled card plus 6 dp on each side. A 200x112 px card at
                    // scale 1.1 and density 2 gives a glass 244 px wide and 147 px high.
                    final int glassWidth = (int) (focusedWidth + overhang * 2);
                    final int wantHeight = (int) (focusedHeight + overhang * 2);
                    final boolean focusedDimensionsChanged =
                            !activity.glassShown
                                    || focusedView.getWidth() != activity.glassCardW
                                    || activity.glass.getWidth() != glassWidth
                                    || activity.glass.getHeight() != wantHeight;
                    // onTileFocused is called only on a mismatch, so a glass that already fits is
                    // left alone on every layout.
                    if (focusedDimensionsChanged) {
                        activity.onTileFocused(focusedView, sampledIndex);
                    }
                }
                return;
            case 12:
                // The app library closed: return focus to where it was opened from.
                activity.appLibrary = null;
                activity.openPopup = null;
                // Focus goes back to the top-bar library button first, then to the VPN pill if it
                // is still visible, else a deferred library focus runs via step 24. Each flag is
                // reset so the next close starts fresh.
                if (activity.libraryFromTopBar) {
                    activity.libraryFromTopBar = false;
                    activity.btnLibraryTop.requestFocus();
                } else {
                    boolean restoreVpn = activity.libraryFromVpnPill;
                    activity.libraryFromVpnPill = false;
                    if (restoreVpn && activity.btnVpn.getVisibility() == android.view.View.VISIBLE) {
                        activity.btnVpn.requestFocus();
                    } else {
                        // While this flag is set, step 11 stands off, and step 24 checks it again
                        // before acting.
                        activity.libraryFocusPending = true;
                        activity.grid.post(new MainActivityRunner(activity, 24));
                    }
                }
                return;
            case 13:
                activity.openSourcePanel();
                return;
            case 14:
                activity.focusLibrary();
                return;
            case 15:
                // Recreates the activity only when the current revision differs from the stored
                // desktopRevision.
                if (Lunar.revision(activity) != activity.desktopRevision) activity.recreate();
                return;
            case 16:
                // Steps 16 and 28 both use request code 42, so both come back through the same
                // result path.
                activity.startActivityForResult(new android.content.Intent(activity,
                        LauncherSettingsActivity.class), 42);
                return;
            case 17:
                {
                    android.content.Intent manufacturer = Lunar.vendorIntent(activity);
                    if (manufacturer != null) activity.open(manufacturer);
                    return;
                }
            case 18:
                activity.startActivity(new android.content.Intent(activity,
                        QuickSettingsActivity.class));
                return;
            case 19:
                // Shows a toast instead of the cards when there are none or Shamsi is flagged
                // broken.
                if (activity.cards.isEmpty() || Shamsi.broken) {
                    android.widget.Toast.makeText(activity, R.string.no_module_cards,
                            android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    Shamsi.run(new MainActivityCardActions.ShowCards(activity), null);
                }
                return;
            case 20:
                // Any running reorder is ended first, so beginReorder starts from a fresh state.
                // Dock editing is set up only if beginReorder succeeds.
                if (activity.reordering) activity.endReorder();
                if (activity.beginReorder()) {
                    activity.dockEditing = true;
                    activity.dockEditSlot = -1;
                    activity.focusTile(0);
                    android.widget.Toast.makeText(activity, R.string.dock_edit_hint,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            case 21:
                activity.toggleReorder();
                return;
            case 22:
                activity.root.post(new MainActivityTask(activity, 2));
                return;
            case 23:
                activity.focusTile(0);
                return;
            case 24:
                // All four conditions are checked when the post runs. The library gets focus only
                // if nothing reopened it, the window still has focus and the activity is not
                // finishing; otherwise the pending flag is left unchanged.
                if (activity.libraryFocusPending && activity.appLibrary == null
                        && activity.hasWindowFocus() && !activity.isFinishing()) {
                    activity.focusLibrary();
                }
                return;
            case 25:
                activity.startActivity(new android.content.Intent(activity,
                        QuickSettingsActivity.class));
                return;
            case 26:
                activity.root.post(new MainActivityTask(activity, 3));
                return;
            case 27:
                // With vpnPill set, no VPN app is tried. When no app intent is available, Wi-Fi
                // settings open instead.
                android.content.Intent slot = activity.vpnPill ? null : activity.vpnAppIntent();
                activity.open(slot != null ? slot : Lunar.intent(activity,
                        android.provider.Settings.ACTION_WIFI_SETTINGS));
                return;
            case 28:
                activity.startActivityForResult(new android.content.Intent(activity,
                        LauncherSettingsActivity.class), 42);
                return;
            default:
                activity.open(Lunar.intent(activity, android.provider.Settings.ACTION_SETTINGS));
                return;
        }
    }
}
