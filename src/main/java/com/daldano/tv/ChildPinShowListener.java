/*
 * Attaches the PIN submit handler once the dialog is shown. It waits for onShow because
 * ChildPinDialog creates its positive button in onCreate, so getButton returns null earlier. Each
 * show builds a new ChildPinSubmitListener carrying the same fields, preferences, mode flag and
 * success action.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ChildPinShowListener implements DialogInterface.OnShowListener {
    private final ChildPinDialog dialog;
    private final ChildPinInput input;
    private final Activity activity;
    private final boolean create;
    private final ChildPinInput confirmation;
    private final SharedPreferences preferences;
    private final Runnable onSuccess;

    ChildPinShowListener(Activity activity, SharedPreferences preferences, ChildPinDialog dialog,
                         ChildPinInput input, ChildPinInput confirmation,
                         Runnable onSuccess, boolean create) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.create = create;
        this.confirmation = confirmation;
        this.preferences = preferences;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ChildPinSubmitListener(activity, preferences, dialog, input, confirmation, onSuccess, create));
    }
}
