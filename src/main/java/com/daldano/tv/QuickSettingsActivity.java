/*
 * Builds a vertical list of tappable rows in a side panel, each either launching a settings screen
 * through a deferred launch helper or running an in-place action such as the desktop-mode dialog
 * or a media volume step. All rows share one inflated card layout, with the unused dot and status
 * views hidden per row. The panel is short-lived: it closes itself on pause, on a new intent, on a
 * scrim tap, or after a desktop mode is chosen. Choosing a different mode writes it to shared
 * preferences together with an incremented revision counter, then restarts the main activity.
 */
package com.daldano.tv;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Quick settings panel: shortcuts to system settings, launcher settings,
 * desktop mode, child lock and media volume.
 */
public final class QuickSettingsActivity extends Activity {

    /**
     * Wraps the base context before anything inflates, so every string and layout in the panel
     * follows the launcher's locale choice.
     */
    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_settings);
        // For a right-to-left menu bar the panel is pinned top-left, and the margin it had on its
        // end side is moved to the left edge.
        if (getResources().getBoolean(R.bool.rtl_menu_bar)) {
            View panel = findViewById(R.id.panel);
            FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
            panelParams.gravity = Gravity.TOP | Gravity.LEFT;
            int currentEndMargin = panelParams.getMarginEnd();
            // The relative end margin is cleared first, because a set end margin takes precedence
            // over the left and right values when margins are resolved, which would undo the zero
            // right margin set on the next line.
            panelParams.setMarginEnd(0);
            panelParams.setMargins(currentEndMargin, panelParams.topMargin, 0, panelParams.bottomMargin);
            panel.setLayoutParams(panelParams);
        }
        View scrim = findViewById(R.id.scrim);
        scrim.setOnClickListener(v -> finish());
        // The scrim only closes the panel on click; it never takes focus.
        scrim.setFocusable(false);
        LinearLayout rows = findViewById(R.id.rows);

        addRow(rows, R.drawable.ic_input, R.string.inputs, 0,
                new Intent(this, MainActivity.class).setAction("com.android.tv.action.VIEW_INPUTS"));
        addRow(rows, R.drawable.ic_settings, R.string.tv_settings, 0,
                Lunar.intent(this, Settings.ACTION_SETTINGS));
        addRow(rows, R.drawable.ic_picture, R.string.quick_picture, 0,
                Lunar.intent(this, Settings.ACTION_DISPLAY_SETTINGS));
        addRow(rows, R.drawable.ic_wifi, R.string.quick_network, 0,
                Lunar.intent(this, Settings.ACTION_WIFI_SETTINGS));
        addRow(rows, R.drawable.ic_apps, R.string.quick_apps, R.string.quick_apps_hint,
                Lunar.intent(this, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        addRow(rows, R.drawable.ic_home_settings, DesktopMode.settingsTitle(this), 0,
                new Intent(this, MainActivity.class).setAction("com.daldano.tv.action.LAUNCHER_SETTINGS"));
        addRow(rows, R.drawable.ic_settings, R.string.cloud_settings, 0,
                new Intent(this, CloudSettingsActivity.class));
        addRow(rows, R.drawable.ic_home_settings, R.string.desktop_mode_title, 0,
                this::showDesktopModeDialog);
        addRow(rows, R.drawable.ic_home_settings, R.string.child_lock_settings, 0,
                new Intent(this, ChildSettingsActivity.class));
        // The two volume rows are added only when the music stream's volume can change and the
        // audio-settings permission is granted; otherwise the list ends with the child lock row.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && !audio.isVolumeFixed()
                && checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            addVolume(rows, R.string.desktop_volume_down, audio, AudioManager.ADJUST_LOWER);
            addVolume(rows, R.string.desktop_volume_up, audio, AudioManager.ADJUST_RAISE);
        }
        // The inputs row is always added first, so child 0 exists and D-pad focus starts at the
        // top of the list.
        rows.getChildAt(0).requestFocus();
    }

    /**
     * A new intent reaching the open panel closes it instead of rebuilding the rows.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }

    /**
     * The panel never stays behind another screen: losing the foreground closes it, and passing
     * zeros to the transition call drops the closing animation.
     */
    @Override public final void onPause() {
        super.onPause();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Intent rows are wrapped in a runnable, so both overloads share the one inflate-and-bind path
     * below.
     */
    public final void addRow(LinearLayout rows, int icon, int title, int status,
                        Intent intent) {
        // A settings screen the device lacks or refuses gives a not_available toast, not a crash.
        addRow(rows, icon, title, status, new MainActivityDeferredActions.LaunchFromQuickSettings(this, intent));
    }

    public final void addRow(LinearLayout rows, int icon, int title, int status,
                        Runnable action) {
        View item = getLayoutInflater().inflate(R.layout.item_input, rows, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.title)).setText(title);
        // The shared input card's signal dot doesn't apply to these rows.
        item.findViewById(R.id.dot).setVisibility(View.GONE);
        TextView state = item.findViewById(R.id.status);
        // A status of 0 means no hint line; only the apps row passes one.
        if (status != 0) state.setText(status);
        else state.setVisibility(View.GONE);
        item.setOnClickListener(v -> action.run());
        rows.addView(item);
    }

    public final void addVolume(LinearLayout rows, int title, AudioManager audio, int dir) {
        View item = getLayoutInflater().inflate(R.layout.item_input, rows, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.ic_settings);
        ((TextView) item.findViewById(R.id.title)).setText(title);
        item.findViewById(R.id.dot).setVisibility(View.GONE);
        item.findViewById(R.id.status).setVisibility(View.GONE);
        // Each tap moves the music stream one step in the given direction and shows the system
        // volume UI; a refused change shows the not_available toast instead of crashing.
        item.setOnClickListener(v -> {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI);
            } catch (SecurityException e) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
        });
        rows.addView(item);
    }

    private void showDesktopModeDialog() {
        // Desktop modes: 1 = simple, 2 = pond. The dialog, with its check marks and backdrop, is
        // built by the dispatcher; its buttons come back to selectDesktopMode.
        new SharedTask(this, 8).run();
    }

    /**
     * Dialog buttons call this with the mode currently stored and the one picked; picking the
     * current mode only dismisses the dialog.
     */
    public final void selectDesktopMode(Dialog dialog, int current, int mode) {
        dialog.dismiss();
        if (mode == current) return;
        SharedPreferences prefs = getSharedPreferences("launcher_settings", MODE_PRIVATE);
        String modeValue;
        // Only modes 1 and 2 map to stored values; any other value throws before anything is
        // written.
        switch (mode) {
            case 1: modeValue = "simple"; break;
            case 2: modeValue = "pond"; break;
            default: throw new NullPointerException();
        }
        // The revision starts from 0 when missing, so the first change stores 1, and each later
        // change adds one to it.
        prefs.edit().putString("desktop_mode", modeValue).putLong(
                "settings_revision",
                prefs.getLong("settings_revision", 0L) + 1L).apply();
        startActivity(new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
