package com.daldano.tv;

import android.app.ActivityManager;
import android.os.Handler;

import java.util.Locale;

/**
 * The stats sampler on the stats thread: each second it reads CPU and memory use and hands the
 * text to the UI thread, until onPause replaces or clears statsBg.
 */
public final class StatsSampler implements Runnable {
    public final MainActivity activity;
    public final Handler handler;

    public StatsSampler(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A handler that is no longer statsBg belongs to a stopped stats thread.
        if (activity.statsBg != handler) return;
        int cpu = activity.cpuPercent();
        // The figures follow StatsText.MEASUREMENT, such as "42%" and "1.5 / 8.0 GB".
        StringBuilder text = new StringBuilder("CPU ").append(cpu < 0 ? "--" : cpu + "%");
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(memory);
        if (memory.totalMem > 0) {
            double gb = 1024.0 * 1024.0 * 1024.0;
            text.append("   RAM ").append(String.format(Locale.ROOT, "%.1f / %.1f GB",
                    (memory.totalMem - memory.availMem) / gb, memory.totalMem / gb));
        }
        activity.handler.post(new SharedHandoffTask(this, handler, text.toString(), 0));
        handler.postDelayed(this, 1000L);
    }
}
