/*
 * Adapts a Runnable to a dialog cancel callback, running it each time the dialog is cancelled.
 */
package com.daldano.tv;

import android.content.DialogInterface;

final class ChildPinCancelListener implements DialogInterface.OnCancelListener {
    private final Runnable action;

    ChildPinCancelListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        action.run();
    }
}
