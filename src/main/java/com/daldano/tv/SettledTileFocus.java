/*
 * Waits for the grid to settle before focusing a tile. On each animation frame it checks for
 * pending adapter updates or a requested layout, and reposts itself until the grid is idle or 10
 * frames have passed. It then focuses the tile at position and dims the others.
 */
package com.daldano.tv;

public final class SettledTileFocus implements Runnable {
    public final MainActivity activity;
    public final int position;
    public int frames;

    public SettledTileFocus(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.grid.hasPendingAdapterUpdates() && !mainActivity.grid.isLayoutRequested()) {
            mainActivity.focusTile(this.position);
            mainActivity.dimOthers();
            return;
        }
        // frames counts the busy frames; on the tenth it stops waiting and focuses anyway, so the
        // task cannot repost itself forever.
        int i = this.frames + 1;
        this.frames = i;
        if (i >= 10) {
            mainActivity.focusTile(this.position);
            mainActivity.dimOthers();
        } else {
            mainActivity.grid.postOnAnimation(this);
        }
    }
}
