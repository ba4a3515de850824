/*
 * Paints the focus frame with three reusable paints that setAccent rebuilds together. Callers
 * change the look only through setAccent, setStyle and setRadius. setStyle re-runs setAccent
 * because the edge's alpha and width depend on the style, and each setter invalidates the view so
 * the next draw shows the change.
 */
package com.daldano.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The focus frame that springs to the focused tile. Styles: "glass" a frosted fill with a bright
 * edge, "rim" the edge alone, "halo" a soft glow around the edge. An accent of 0 is plain white.
 */
public class GlassView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    /**
     * Display density, cached so the stroke widths and the default 16dp radius are in pixels.
     */
    private final float density;
    private String style = "glass";
    private int accent;
    private float radius;

    public GlassView(Context context) {
        this(context, null);
    }

    public GlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        radius = 16 * density;
        fill.setStyle(Paint.Style.FILL);
        edge.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        setAccent(0);
    }

    public final void setStyle(String style) {
        this.style = style == null ? "glass" : style;
        setAccent(accent);
    }

    public final void setAccent(int accent) {
        this.accent = accent;
        // The accent's alpha is forced opaque, then each paint swaps in its own alpha: for accent
        // 0xFF3366, base is 0xFFFF3366 and fill becomes 0x1FFF3366.
        int base = accent == 0 ? Color.WHITE : accent | 0xFF000000;
        fill.setColor((base & 0x00FFFFFF) | 0x1F000000);
        edge.setColor((base & 0x00FFFFFF) | ("rim".equals(style) ? 0xFF000000 : 0xCC000000));
        edge.setStrokeWidth(("rim".equals(style) ? 3 : 2) * density);
        glow.setColor((base & 0x00FFFFFF) | 0x40000000);
        glow.setStrokeWidth(8 * density);
        invalidate();
    }

    public final void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on the box outline, so insetting by half its width keeps it inside
        // the view; at density 2 the halo's 16px glow gives an 8px inset.
        float inset = "halo".equals(style) ? glow.getStrokeWidth() / 2 : edge.getStrokeWidth() / 2;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if ("halo".equals(style)) canvas.drawRoundRect(box, radius, radius, glow);
        if ("glass".equals(style)) canvas.drawRoundRect(box, radius, radius, fill);
        // The edge is drawn in every style, and drawn last so it sits over the glow or fill.
        canvas.drawRoundRect(box, radius, radius, edge);
    }
}
