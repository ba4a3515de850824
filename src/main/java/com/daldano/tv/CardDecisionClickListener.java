/*
 * Decides a module card from its prompt: a click on btnShow accepts it, and any other view rejects
 * it. The one-element decided array is shared with the cancel listener, so whichever event comes
 * first wins. After it records a metric and calls decideCard, it posts a FocusRestoreTask to the
 * grid.
 */
package com.daldano.tv;

import android.app.Dialog;
import android.view.View;

public final class CardDecisionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean[] decided;
    public final Dialog dialog;
    public final Cards.Card card;

    public CardDecisionClickListener(MainActivity activity, boolean[] decided, Dialog dialog, Cards.Card card) {
        this.activity = activity;
        this.decided = decided;
        this.dialog = dialog;
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        // Only the first of click and cancel decides the card.
        if (decided[0]) return;
        decided[0] = true;
        // The field is cleared before dismiss, so the dismiss listener's identity check finds
        // nothing left to clear.
        activity.cardPrompt = null;
        dialog.dismiss();
        boolean want = v.getId() == R.id.btnShow;
        TvMetrics.action(activity, want ? "module_prompt_accept" : "module_prompt_reject");
        activity.decideCard(card, want);
        // Focus state is captured at decision time, so the posted task restores the focus that was
        // current when the card was decided.
        final boolean libraryWasFocused = activity.libraryFocusPending;
        final String focusKey = MainActivity.lastFocusedKey;
        final int focusIndex = MainActivity.lastFocused;
        activity.grid.post(new FocusRestoreTask(activity, focusKey,
                libraryWasFocused, focusIndex, 0));
    }
}
