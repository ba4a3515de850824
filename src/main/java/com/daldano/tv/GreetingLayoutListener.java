/*
 * On each layout change, sizes the greeting view to the source view's width and shifts it
 * horizontally to the source's position inside the anchor row. The width is reset only when it
 * differs, which avoids a setLayoutParams call, and the extra layout it requests, on every pass.
 */
package com.daldano.tv;

import android.view.View;

public final class GreetingLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final android.view.View sourceView;
    public final android.view.View anchorView;

    public GreetingLayoutListener(MainActivity activity, android.view.View sourceView, android.view.View anchorView) {
        this.activity = activity;
        this.sourceView = sourceView;
        this.anchorView = anchorView;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        android.view.View fpad = sourceView;
        MainActivity activity = this.activity;
        android.view.ViewGroup.LayoutParams lp = activity.greeting.getLayoutParams();
        if (lp.width != fpad.getWidth()) {
            lp.width = fpad.getWidth();
            activity.greeting.setLayoutParams(lp);
        }
        android.view.View row = anchorView;
        // The offset is the row's left edge plus the source's left edge; for example, a row at 40
        // px and a source at 16 px give a translation of 56 px.
        activity.greeting.setTranslationX(row.getLeft() + fpad.getLeft());
    }
}
