/*
 * Handles a pick from a list dialog, with kind choosing one of three jobs: launching an app entry,
 * storing a screensaver delay, or setting which app opens on start. Both target and argument are
 * plain Objects, so each case casts them, and a listener whose kind does not match its objects
 * throws a ClassCastException on the first click. In every case the picked row index which is used
 * to index into the argument.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import java.util.List;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ChoiceClickListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                AppAdapter appAdapter = (AppAdapter) target;
                // The dialog row is used directly as the list index, so the entry list must be in
                // the same order as the dialog's rows.
                appAdapter.launch((AppAdapter.Entry) ((List) argument).get(which));
                return;
            case 1:
                LauncherSettingsActivity launcherSettingsActivity = (LauncherSettingsActivity) target;
                // The value stored is the array element at the picked row, not the row number: row
                // 2 of a {5, 15, 30} array stores 30.
                launcherSettingsActivity.choices.edit().putInt("screensaver_minutes", ((int[]) argument)[which]).apply();
                // The preference is written before changed() and refresh() run, so both see the
                // new value.
                launcherSettingsActivity.changed();
                launcherSettingsActivity.refresh();
                dialogInterface.dismiss();
                return;
            default:
                LauncherSettingsActivity settingsActivity = (LauncherSettingsActivity) target;
                dialogInterface.dismiss();
                // the first choice turns "open on start" off
                if (which == 0) {
                    settingsActivity.choices.edit().remove("open_on_start").apply();
                } else {
                    // Before the choice is saved, the current global boot count, or -1 when it
                    // cannot be read, is written synchronously with commit into the "boot"
                    // preferences under live_tv_boot.
                    settingsActivity
                            .getSharedPreferences("boot", Context.MODE_PRIVATE)
                            .edit()
                            .putInt(
                                    "live_tv_boot",
                                    Settings.Global.getInt(
                                            settingsActivity.getContentResolver(),
                                            "boot_count",
                                            -1))
                            .commit();
                    // Row 0 is the off choice, so the list is offset by one: row 3 reads element
                    // 2, and the second string of that array is stored.
                    settingsActivity
                            .choices
                            .edit()
                            .putString(
                                    "open_on_start", ((String[]) ((List) argument).get(which - 1))[1])
                            .apply();
                }
                // Runs after either branch so the settings screen shows the new choice.
                settingsActivity.refresh();
                return;
        }
    }
}
