/*
 * Runs a menu row's action only on a full press of center or Enter on this row: the key-down arms
 * a flag, and the matching key-up dismisses the popup and then runs the action. The flag lives in
 * a one-element array, shared with whatever else holds the same array.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class MenuRowKeyListener implements View.OnKeyListener {
    public final boolean[] pressed;
    public final PopupWindow window;
    public final Runnable runnable;

    public MenuRowKeyListener(boolean[] zArr, PopupWindow popupWindow, Runnable runnable) {
        this.pressed = zArr;
        this.window = popupWindow;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returning false lets every other key go through normal handling.
        if (i != KeyEvent.KEYCODE_DPAD_CENTER && i != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first down event arms the flag; auto-repeats are consumed without change.
            if (keyEvent.getRepeatCount() == 0) {
                this.pressed[0] = true;
                return true;
            }
            return true;
        }
        // The flag is reset on every release, so an up event whose press began elsewhere is
        // consumed without triggering anything.
        boolean z = this.pressed[0];
        this.pressed[0] = false;
        if (!z) {
            return true;
        }
        // The popup is dismissed before the action runs.
        this.window.dismiss();
        this.runnable.run();
        return true;
    }
}
