/*
 * Runs one of three deferred actions on the object passed as owner, chosen by kind: starting a
 * dock edit on MainActivity, changing home from an AppLibraryDialog, or reporting a screensaver
 * cache clear in LauncherSettingsActivity. The constructor only stores its arguments. In run,
 * owner, arg and flag are cast to whatever the chosen branch needs, so kind and the types of those
 * arguments must agree.
 */
package com.daldano.tv;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final boolean flag;

    public ActionTask(Object owner, Object arg, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean b = this.flag;
        Object obj = this.arg;
        Object obj2 = this.owner;
        switch (this.kind) {
            case 0:
                MainActivity m = (MainActivity) obj2;
                // Any reorder already running is ended first, so the dock edit starts from a fresh
                // one; if beginReorder then fails, dockEditing is never set.
                if (m.reordering) m.endReorder();
                if (!m.beginReorder()) return;
                m.dockEditing = true;
                String pickKey = (String) obj;
                int slot = m.adapter.positionOf(pickKey);
                int n = m.adapter.movableCount();
                if (slot < 0) {
                    m.endReorder();
                } else if (b) {
                    m.dockEditSlot = slot;
                    m.dimOthers();
                    // With the flag set, focus goes to the tile at index COLUMNS, clamped to the
                    // last movable tile; with three movable tiles and COLUMNS of at least 2 that
                    // is index 2.
                    m.focusTile(Math.min(MainActivity.COLUMNS, n - 1));
                    android.widget.Toast.makeText(m, R.string.dock_edit_pick_app,
                            android.widget.Toast.LENGTH_LONG).show();
                } else {
                    m.dockEditAppKey = pickKey;
                    m.focusTile(0);
                    android.widget.Toast.makeText(m, R.string.dock_edit_pick_place,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            case 1:
                ((AppLibraryDialog) obj2).changeHome((android.content.pm.ResolveInfo) obj, !b);
                return;
            default:
                LauncherSettingsActivity settings = (LauncherSettingsActivity) obj2;
                android.view.View button = (android.view.View) obj;
                // The button is re-enabled before the lifecycle check, so it comes back even when
                // the toast is skipped.
                button.setEnabled(true);
                if (settings.isFinishing() || settings.isDestroyed()) return;
                android.widget.Toast.makeText(settings, b ? R.string.screensaver_cache_cleared
                        : R.string.screensaver_cache_clear_failed, android.widget.Toast.LENGTH_LONG).show();
                return;
        }
    }
}
