/*
 * Listens for a dialog's dismissal and clears the field on the owning activity that still points
 * at that dialog. classId picks the activity type: 0 means a MainActivity and its cardPrompt
 * field, and any other value means a ChildSettingsActivity and its previewDialog field.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Clears the activity's reference to a dialog once that dialog is dismissed.
 */
public final class ActivityDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final int classId;
    public final Activity activity;
    public final Dialog dialog;

    public ActivityDismissListener(Activity activity, Dialog dialog, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (classId) {
            case 0: {
                MainActivity activity = (com.daldano.tv.MainActivity) this.activity;
                // The identity check stops a late dismissal of an old dialog from clearing a newer
                // prompt that was assigned to the same field.
                if (activity.cardPrompt == dialog) activity.cardPrompt = null;
                return;
            }
            default: {
                ChildSettingsActivity activity = (com.daldano.tv.ChildSettingsActivity) this.activity;
                if (activity.previewDialog == dialog) activity.previewDialog = null;
                return;
            }
        }
    }
}
