/*
 * Adds a pre-IME key hook to an EditText so a D-pad center press can run openKeyboard, which
 * ChildPinDialog.field sets.
 */
package com.daldano.tv;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.widget.EditText;

public final class ChildPinInput extends EditText {
    public ChildPinInput(Context context) {
        super(context);
    }

    public Runnable openKeyboard;

    // D-pad center opens the soft keyboard while it is hidden.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // WindowInsets.Type.ime needs API 30; older devices and fields without openKeyboard get
        // default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && openKeyboard != null) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null && !insets.isVisible(WindowInsets.Type.ime())) {
                // Down and up are both consumed, but only an uncanceled up runs the action, so one
                // press opens once.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) openKeyboard.run();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
