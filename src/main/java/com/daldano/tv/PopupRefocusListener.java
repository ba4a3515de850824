package com.daldano.tv;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupRefocusListener implements PopupWindow.OnDismissListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ PopupWindow f$1;
    public final /* synthetic */ View f$2;

    public /* synthetic */ PopupRefocusListener(MainActivity mainActivity, PopupWindow popupWindow, View view) {
        this.f$0 = mainActivity;
        this.f$1 = popupWindow;
        this.f$2 = view;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        MainActivity mainActivity = this.f$0;
        // Only clear openPopup if it still refers to this popup. A popup opened since then must
        // stay recorded.
        if (mainActivity.openPopup == this.f$1) {
            mainActivity.openPopup = null;
        }
        // Focus goes back to the anchor only while the header is resumed.
        if (mainActivity.headerResumed) {
            this.f$2.requestFocus();
        }
    }
}
