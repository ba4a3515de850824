package com.daldano.tv;

import android.view.View;

/**
 * Repeating refreshes; $r8$classId picks the owner: 3 the child settings' protection status, any
 * other value the home screen's minute tick. Each run posts itself again while its screen is up.
 */
public final class TvMetrics$1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public TvMetrics$1(Object owner, int classId) {
        this.$r8$classId = classId;
        this.f$0 = owner;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 3: {
                ChildSettingsActivity activity = (ChildSettingsActivity) this.f$0;
                // Only while the unlocked settings are in front; onStop removes the next run.
                if (!activity.resumed || !activity.authorized) return;
                activity.updateProtectionStatus();
                activity.statusHandler.postDelayed(this, 1000L);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.f$0;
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
