/*
 * One-shot layout listener: after the grid's next layout it removes itself and clamps the static
 * lastFocused index into the app range. It then finds that tile's card view and calls
 * onTileFocused only if the card already holds focus.
 */
package com.daldano.tv;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

public final class TileFocusLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public TileFocusLayoutListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        MainActivity mainActivity = this.activity;
        mainActivity.grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // For example, lastFocused 12 with 5 apps clamps to 4. With zero apps, min gives -1 and
        // max raises it to 0.
        int position = Math.max(0, Math.min(MainActivity.lastFocused, mainActivity.adapter.appCount() - 1));
        RecyclerView.ViewHolder holder = mainActivity.grid.findViewHolderForAdapterPosition(position);
        // The holder is null when the tile is not laid out; the method then returns without
        // calling onTileFocused.
        View card = holder == null ? null : holder.itemView.findViewById(R.id.card);
        if (card == null || !card.isFocused()) {
            return;
        }
        mainActivity.onTileFocused(card, position);
    }
}
