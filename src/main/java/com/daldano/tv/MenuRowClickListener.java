/*
 * Click listener for a popup menu row that closes the row's popup and then runs the row's action.
 */
package com.daldano.tv;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Both classId values do the same thing. The popup is dismissed before the action runs.
 */
public final class MenuRowClickListener implements View.OnClickListener {
    public final int classId;
    public final PopupWindow window;
    /**
     * The action runs on the thread that delivers the click, after the popup is dismissed.
     */
    public final Runnable runnable;

    public MenuRowClickListener(PopupWindow popupWindow, Runnable runnable, int i) {
        this.classId = i;
        this.window = popupWindow;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        Runnable runnable = this.runnable;
        PopupWindow popupWindow = this.window;
        switch (i) {
            case 0:
                // Because the dismiss comes first, the popup is already closed if the action
                // throws.
                popupWindow.dismiss();
                runnable.run();
                return;
            default:
                popupWindow.dismiss();
                runnable.run();
                return;
        }
    }
}
