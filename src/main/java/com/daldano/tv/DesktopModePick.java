package com.daldano.tv;

import android.app.Dialog;
import android.view.View;

/** A button of the desktop-mode dialog: kind 0 picks the simple desktop, kind 1 the pond. */
public final class DesktopModePick implements View.OnClickListener {
    public final QuickSettingsActivity activity;
    public final Dialog dialog;
    /** The mode in force when the dialog opened: 1 simple, 2 pond. */
    public final int current;
    public final int kind;

    public DesktopModePick(QuickSettingsActivity activity, Dialog dialog, int current, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.current = current;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        activity.selectDesktopMode(dialog, current, kind == 0 ? 1 : 2);
    }
}
