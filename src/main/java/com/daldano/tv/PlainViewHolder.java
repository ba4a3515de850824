/*
 * RecyclerView holder that wraps a row view and adds no fields or behaviour.
 */
package com.daldano.tv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PlainViewHolder extends RecyclerView.ViewHolder {
    public PlainViewHolder(View view) {
        super(view);
    }
}
