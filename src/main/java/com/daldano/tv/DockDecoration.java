package com.daldano.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints the dock behind its tiles: the first row (every tile in a single row). A rounded panel
 * around the dock tiles, or with dockBand a band across the whole width (on the cinematic home only
 * with dockBandAll). dockOpacity is the panel's alpha in percent; dockGlass makes it a light frosted
 * pane with an edge instead of a dark one.
 */
public final class DockDecoration extends RecyclerView.ItemDecoration {
    public final int columns;
    public final float density;
    public final boolean alwaysShowNames, dockEvenPadding, singleRow, band;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final boolean dockGlass;
    public final RectF area = new RectF();

    public DockDecoration(int columns, float density, boolean cinematic, boolean alwaysShowNames,
            int dockOpacity, boolean dockGlass, boolean dockEvenPadding, boolean dockBand,
            boolean singleRow, boolean dockBandAll) {
        this.columns = columns;
        this.density = density;
        this.alwaysShowNames = alwaysShowNames;
        this.dockEvenPadding = dockEvenPadding;
        this.singleRow = singleRow;
        this.dockGlass = dockGlass;
        band = dockBand && (!cinematic || dockBandAll);
        int alpha = Math.round(Math.max(0, Math.min(100, dockOpacity)) * 2.55f);
        // A glass pane is a light veil, so its fill stays faint whatever the opacity.
        paint.setColor(dockGlass ? Color.argb(alpha * 18 / 100, 255, 255, 255)
                : Color.argb(alpha * 55 / 100, 8, 10, 14));
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(density);
        edge.setColor(Color.argb(alpha * 35 / 100, 255, 255, 255));
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean any = false;
        float left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || (!singleRow && position >= columns)) continue;
            View card = child.findViewById(R.id.card);
            if (card == null || card.getVisibility() == View.GONE) continue;
            float l = child.getX() + card.getLeft(), t = child.getY() + card.getTop();
            float r = l + card.getWidth(), b = t + card.getHeight();
            if (!any) { left = l; top = t; right = r; bottom = b; any = true; }
            else { left = Math.min(left, l); top = Math.min(top, t); right = Math.max(right, r); bottom = Math.max(bottom, b); }
        }
        if (!any) return;
        float pad = 14 * density;
        // Names under the dock tiles sit inside the panel unless the padding is kept even.
        float below = alwaysShowNames && !dockEvenPadding ? 34 * density : pad;
        if (band) {
            area.set(0, top - pad, parent.getWidth(), bottom + below);
            canvas.drawRect(area, paint);
        } else {
            area.set(left - pad, top - pad, right + pad, bottom + below);
            float radius = 22 * density;
            canvas.drawRoundRect(area, radius, radius, paint);
            if (dockGlass) canvas.drawRoundRect(area, radius, radius, edge);
        }
    }
}
