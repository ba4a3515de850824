/*
 * Reacts to a popup closing in one of three ways chosen at construction. Mode 0 clears
 * MainActivity.openPopup if it still points at the closed window. Mode 1 tears down
 * AppLibraryDialog state and then runs a callback. Any other mode clears the dialog's actionPopup
 * and, while the main library popup is still showing, posts SharedTask step 1 on the catalog.
 */
package com.daldano.tv;

import android.widget.PopupWindow;

import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.RecyclerView;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final int classId;
    public final Object first;
    public final Object second;

    public PopupDismissListener(Object obj, Object obj2, int i) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        switch (this.classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.first;
                // The identity check keeps a newer popup that has replaced this one from being
                // cleared.
                if (mainActivity.openPopup == ((PopupWindow) this.second)) {
                    mainActivity.openPopup = null;
                    return;
                }
                return;
            case 1:
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.first;
                // `closed` is set before any teardown happens.
                appLibraryDialog.closed = true;
                appLibraryDialog.dismissActions();
                SpringAnimation springAnimation = appLibraryDialog.spring;
                if (springAnimation != null) {
                    springAnimation.cancel();
                }
                RecyclerView recyclerView = appLibraryDialog.catalog;
                if (recyclerView != null) {
                    recyclerView.stopScroll();
                }
                // Nulling the catalog makes the action-popup branch below return early once the
                // library has closed.
                appLibraryDialog.catalog = null;
                appLibraryDialog.highlightShown = false;
                appLibraryDialog.icons.clear();
                ((Runnable) this.second).run();
                return;
            default:
                AppLibraryDialog appLibraryDialog2 = (AppLibraryDialog) this.first;
                if (appLibraryDialog2.actionPopup == ((PopupWindow) this.second)) {
                    appLibraryDialog2.actionPopup = null;
                }
                RecyclerView view = appLibraryDialog2.catalog;
                // Nothing is posted without a catalog, or once the main popup is no longer
                // showing.
                if (view == null || !appLibraryDialog2.popup.isShowing()) {
                    return;
                }
                view.post(new SharedTask(appLibraryDialog2, 1));
                return;
        }
    }
}
