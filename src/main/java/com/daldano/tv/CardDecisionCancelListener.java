/*
 * When the card prompt is cancelled, this forwards the cancel to the click listener with the
 * stored view, so a cancel is decided exactly as a click on that view would be.
 */
package com.daldano.tv;

import android.content.DialogInterface;
import android.widget.TextView;

public final class CardDecisionCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final android.view.View.OnClickListener clickListener;
    public final TextView view;

    public CardDecisionCancelListener(CardDecisionClickListener clickListener, TextView view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        clickListener.onClick(view);
    }
}
