package com.daldano.tv;

import android.view.ViewTreeObserver;

/** Refreshes the Wi-Fi and Inputs labels once, just before the next frame is drawn. */
public final class LabelRefreshListener implements ViewTreeObserver.OnPreDrawListener {
    public final MainActivity activity;

    public LabelRefreshListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        MainActivity mainActivity = this.activity;
        // The listener removes itself, so it runs for one frame only.
        mainActivity.root.getViewTreeObserver().removeOnPreDrawListener(this);
        mainActivity.handler.post(new SharedTask(this, 5));
        return true;
    }
}
