/*
 * Hides the focus glass whenever focus lands on anything other than a card view, and also when
 * focus is lost altogether, because the new focus is then null.
 */
package com.daldano.tv;

import android.view.View;

public final class MainActivityFocusChangeListener implements android.view.ViewTreeObserver.OnGlobalFocusChangeListener {
    public final MainActivity activity;

    public MainActivityFocusChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFoc, View newFoc) {
        MainActivity activity = this.activity;
        if (newFoc == null || newFoc.getId() != R.id.card) activity.hideGlass();
    }
}
