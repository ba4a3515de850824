/*
 * Handles keyboard action keys for a PIN field. Next on the first field of a create dialog moves
 * focus and the keyboard to the confirmation field. Done submits by clicking the dialog's positive
 * button, which runs the listener attached in onShow.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class ChildPinEditorActionListener implements TextView.OnEditorActionListener {
    private final ChildPinDialog dialog;
    private final EditText input;

    ChildPinEditorActionListener(ChildPinDialog dialog, ChildPinInput input) {
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public boolean onEditorAction(TextView control, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT && dialog.create && input == dialog.input) {
            dialog.showKeyboard(dialog.confirmation);
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.positive.performClick();
            return true;
        }
        return false;
    }
}
