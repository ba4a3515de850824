/*
 * When a popup is dismissed, this listener clears the activity's openPopup if it still points at
 * this popup. It then returns focus to the anchor view when headerResumed is set.
 */
package com.daldano.tv;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupRefocusListener implements PopupWindow.OnDismissListener {
    public final MainActivity activity;
    public final PopupWindow popup;
    public final View anchor;

    public PopupRefocusListener(MainActivity mainActivity, PopupWindow popupWindow, View view) {
        this.activity = mainActivity;
        this.popup = popupWindow;
        this.anchor = view;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        MainActivity mainActivity = this.activity;
        // The identity check means a different popup now stored in openPopup is left in place and
        // not forgotten.
        if (mainActivity.openPopup == this.popup) {
            mainActivity.openPopup = null;
        }
        if (mainActivity.headerResumed) {
            this.anchor.requestFocus();
        }
    }
}
