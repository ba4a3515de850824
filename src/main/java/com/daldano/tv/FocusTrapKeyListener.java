/*
 * Keeps D-pad focus from escaping a view by consuming arrow keys on key-down. Kind 0 guards the
 * view beside the app grid and sends up-presses into the grid. Any other kind guards the children
 * of a LinearLayout. Returning true consumes the key, so the framework's own focus search never
 * runs for it.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class FocusTrapKeyListener implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public FocusTrapKeyListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                AppAdapter appAdapter = (AppAdapter) this.target;
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up moves focus into the grid's last row, in the column remembered in
                        // lastFocused, or to the first top button when the grid holds no apps.
                        MainActivity mainActivity = (MainActivity) appAdapter.listener;
                        if (mainActivity.adapter.appCount() == 0) {
                            mainActivity.firstTopButton().requestFocus();
                        } else {
                            int appCount = mainActivity.adapter.appCount() - 1;
                            int columns = MainActivity.COLUMNS;
                            // With 4 columns, 10 apps and lastFocused 6: the last index is 9, the
                            // last row starts at (9/4)*4 = 8, the column is 6%4 = 2, and 8 + 2 =
                            // 10 is clamped to 9.
                            mainActivity.focusTile(Math.min((MainActivity.lastFocused % columns) + ((appCount / columns) * columns), mainActivity.adapter.appCount() - 1));
                        }
                    }
                    // D-pad keys never leave this view
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        handled = true;
                    }
                }
                // Key-up events are never consumed and return false.
                return handled;
            default:
                LinearLayout linearLayout = (LinearLayout) this.target;
                int indexOfChild = linearLayout.indexOfChild(view);
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // Left and right are swallowed for every child, up only on the first child and
                // down only on the last, so focus moves between children but cannot leave the
                // layout.
                if (!(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || (keyCode == KeyEvent.KEYCODE_DPAD_UP && indexOfChild == 0) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && indexOfChild == linearLayout.getChildCount() - 1))) {
                    return false;
                }
                return true;
        }
    }
}
