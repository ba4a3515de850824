package com.daldano.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The home screen's receivers; classId picks which: 0 package changes, 1 Wi-Fi signal
 * changes, 2 time and time zone changes.
 */
public final class HomeReceiver extends BroadcastReceiver {
    public final int classId;
    public final MainActivity activity;

    public HomeReceiver(MainActivity mainActivity, int classId) {
        this.classId = classId;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity mainActivity = this.activity;
        switch (this.classId) {
            case 0:
                // While the home screen is started the tiles follow at once; otherwise the next
                // resume rebuilds them.
                if (mainActivity.tileRefresh.started) {
                    new MainActivityRunner(mainActivity, 0).run();
                } else {
                    mainActivity.tileRefresh.stale = true;
                }
                return;
            case 1:
                mainActivity.updateWifiLabel();
                return;
            default:
                // The clock check also refreshes the greeting and dates once the time is known.
                mainActivity.updateClockVisibility();
                return;
        }
    }
}
