/*
 * Runs deferred grid and ambient actions for MainActivity: kind 0 focuses the card view of the
 * tile at position, and any other kind sets the ambient background for position and fades it in.
 */
package com.daldano.tv;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusOrAmbientTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int position;

    public FocusOrAmbientTask(MainActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = this.position;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                RecyclerView.ViewHolder vh =
                        mainActivity.grid.findViewHolderForAdapterPosition(i);
                // A position whose view holder is not currently bound, such as one scrolled off
                // screen, gets no focus.
                if (vh != null) {
                    vh.itemView.findViewById(R.id.card).requestFocus();
                    return;
                }
                return;
            case 1:
                mainActivity.setAmbient(i);
                // The fade goes to full opacity over 500 ms from whatever alpha the view has now.
                mainActivity.ambient.animate().alpha(1f).setDuration(500).start();
                return;
            default:
                mainActivity.setAmbient(i);
                mainActivity.ambient.animate().alpha(1f).setDuration(500).start();
                return;
        }
    }
}
