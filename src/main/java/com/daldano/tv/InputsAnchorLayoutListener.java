/*
 * One-shot global layout listener: on the first layout it unregisters itself, then posts
 * LandInReef for the anchor view so that action runs after the current layout pass.
 */
package com.daldano.tv;

import android.view.View;
import android.view.ViewTreeObserver;

public final class InputsAnchorLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View anchor;
    public final MainActivity activity;

    public InputsAnchorLayoutListener(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.anchor = view;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        View view = this.anchor;
        // Removing the listener first stops later layout passes from posting the action again.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        view.post(new MainActivityDeferredActions.LandInReef(this.activity, view));
    }
}
