/*
 * Click handler for one entry in a pond option's dialog. It always closes the dialog first. Only
 * when the picked value differs from the current one does it store the value through option.write,
 * call the activity's changed() to set the result and bump the revision, and relabel the row with
 * the option's valueLabel format.
 */
package com.daldano.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/** Applies a pond option value picked in its dialog. */
public final class PondOptionPick implements View.OnClickListener {
    public final LauncherSettingsActivity activity;
    public final AlertDialog dialog;
    public final int value;
    public final int current;
    public final PondOption option;
    public final TextView view;

    public PondOptionPick(LauncherSettingsActivity activity, AlertDialog dialog, int value, int current, PondOption option, TextView view) {
        this.activity = activity;
        this.dialog = dialog;
        this.value = value;
        this.current = current;
        this.option = option;
        this.view = view;
    }

    @Override
    public final void onClick(View clicked) {
        this.dialog.dismiss();
        if (this.value != this.current) {
            this.option.write(this.activity.choices, this.value);
            this.activity.changed();
            this.view.setText(this.activity.getString(this.option.valueLabel, this.value));
        }
    }
}
