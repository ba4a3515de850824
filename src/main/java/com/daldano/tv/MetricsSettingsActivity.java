/*
 * Builds a settings screen in code with two switches for usage statistics. The first stores the
 * opt-in flag in the daldano-cloud preferences. If a TvMetrics instance exists, it also discards
 * that instance's queued events and starts a new session. Timing restarts and opening events are
 * sent only when the switch turns on while a screen is visible. The second switch stores a test
 * flag, which is forced on and locked when TvMetrics.emulator() is true.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.UUID;

public final class MetricsSettingsActivity extends Activity {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (48 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xff142028);
        TextView title = new TextView(this);
        title.setText(R.string.metrics_title);
        title.setTextColor(0xffffffff);
        title.setTextSize(26);
        root.addView(title);
        TextView note = new TextView(this);
        note.setText(R.string.metrics_hint);
        note.setTextColor(0xffccd4db);
        note.setTextSize(17);
        note.setPadding(0, 20, 0, 24);
        root.addView(note);
        Switch share = new Switch(this);
        share.setText(R.string.metrics_share_statistics);
        share.setTextColor(0xffffffff);
        share.setTextSize(20);
        share.setChecked(TvCloud.prefs(this).getBoolean("metrics_v3", false));
        share.setEnabled(true);
        share.setFocusable(true);
        share.setOnCheckedChangeListener((control, checked) -> {
            // One edit sets the current flag and forces both older flags to false, so either
            // choice also clears the older keys.
            getSharedPreferences("daldano-cloud", MODE_PRIVATE).edit().putBoolean("metrics_v3", checked)
                    .putBoolean("metrics_v2", false).putBoolean("statistics", false).apply();
            // Turning off also removes the stored install entry, in a separate apply.
            if (!checked)
                getSharedPreferences("daldano-cloud", MODE_PRIVATE).edit().remove("metrics_install").apply();
            // With no live instance, only the preferences change.
            TvMetrics instance = TvMetrics.instance;
            if (instance != null) {
                // In both directions the queued events are dropped and a fresh session starts
                // counting from 0.
                instance.pending.clear();
                instance.session = UUID.randomUUID().toString();
                instance.sequence = 0;
                // Timing restarts now, and app_open plus the current screen are recorded and
                // flushed at once. Turning on with no visible screen falls to the else branch and
                // leaves tick at -1.
                if (checked && instance.visible != null) {
                    instance.clock.tick = SystemClock.elapsedRealtime();
                    instance.clock.remainder = 0;
                    instance.event(0, "app_open", "");
                    instance.event(0, "screen_view", TvMetrics.screen(instance.visible));
                    instance.flush();
                } else {
                    instance.clock.tick = -1;
                    instance.clock.remainder = 0;
                }
            }
        });
        root.addView(share);
        Switch qa = new Switch(this);
        qa.setText(R.string.metrics_test);
        qa.setTextColor(0xffffffff);
        qa.setTextSize(18);
        qa.setPadding(0, 24, 0, 24);
        // On an emulator the switch shows on and cannot be changed; elsewhere it mirrors the
        // stored metrics_test value.
        qa.setChecked(TvMetrics.emulator()
                || getSharedPreferences("daldano-cloud", MODE_PRIVATE).getBoolean("metrics_test", false));
        qa.setEnabled(!TvMetrics.emulator());
        qa.setFocusable(true);
        // Only writes the test flag; unlike the opt-in switch, it leaves any live TvMetrics
        // instance untouched.
        qa.setOnCheckedChangeListener((control, checked) -> {
            getSharedPreferences("daldano-cloud", MODE_PRIVATE).edit()
                    .putBoolean("metrics_test", checked).apply();
        });
        root.addView(qa);
        setContentView(root);
        // Gives the opt-in switch the initial focus.
        share.requestFocus();
    }
}
