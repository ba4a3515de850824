package com.daldano.tv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A plain view holder with no bound data, for views that only need a holder.
 */
public final class AppAdapter$1 extends RecyclerView.ViewHolder {
    public AppAdapter$1(View view) {
        super(view);
    }
}
