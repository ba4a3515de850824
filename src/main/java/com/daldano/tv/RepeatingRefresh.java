package com.daldano.tv;

import android.view.View;

/**
 * Repeating refreshes; kind picks the owner: 3 the child settings' protection status, any
 * other value the home screen's minute tick. Each run posts itself again while its screen is up.
 */
public final class RepeatingRefresh implements Runnable {
    public final int kind;
    public final Object owner;

    public RepeatingRefresh(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                ChildSettingsActivity activity = (ChildSettingsActivity) this.owner;
                // Only while the unlocked settings are in front; onStop removes the next run.
                if (!activity.resumed || !activity.authorized) return;
                activity.updateProtectionStatus();
                activity.statusHandler.postDelayed(this, 1000L);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.owner;
                if (activity.isDestroyed()) return;
                // Greeting and dates, the race panel, the sky of the hour and a due wallpaper.
                activity.updateGreeting();
                activity.updateRace();
                SkyView sky = activity.sky;
                if (sky.intensity != 0 && sky.getVisibility() == View.VISIBLE) sky.render(false);
                if (activity.wallpaperPlayer != null) activity.wallpaperPlayer.update();
                // onPause removes the next tick.
                activity.handler.postDelayed(this, 60000L);
                return;
            }
        }
    }
}
