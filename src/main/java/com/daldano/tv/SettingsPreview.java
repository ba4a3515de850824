/*
 * Draws a scaled mockup of a screen: a 16:9 panel centred vertically, two title bars, a
 * translucent area whose alpha follows opacity, and a grid of cards sized from columns and rows.
 * Each rounded rectangle goes through box, which reuses one paint and one rect for every shape.
 */
package com.daldano.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Draws a 16:9 preview mockup with a grid of cards. */
public final class SettingsPreview extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF rect = new RectF();
    /**
     * Cards per row; the card width below divides by it.
     */
    public int columns = 4;
    /**
     * Rows drawn in addition to the first, because the loop runs from 0 through rows.
     */
    public int rows;
    /**
     * Alpha of the content area in percent; 30 gives 30 * 255 / 100 = 76.
     */
    public int opacity = 30;

    public SettingsPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void box(Canvas canvas, float x, float y, float width, float height, float radius, int color) {
        paint.setColor(color);
        rect.set(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = width * 9f / 16f;
        // The panel height comes from the width; in a view shorter than that, top clamps to 0 and
        // the panel runs past the bottom edge.
        float top = Math.max(0, (getHeight() - height) / 2f);
        canvas.save();
        canvas.translate(0, top);
        box(canvas, 0, 0, width, height, 14f, 0xff304a62);
        box(canvas, width * 0.06f, height * 0.13f, width * 0.23f, height * 0.035f, 3, 0xffd8e8f5);
        box(canvas, width * 0.06f, height * 0.21f, width * 0.36f, height * 0.016f, 2, 0xff7e9db6);
        box(canvas, width * 0.06f, height * 0.42f, width * 0.88f, height * 0.50f, 9,
            Color.argb(opacity * 255 / 100, 12, 22, 35));
        // Cards are at most 11% of the width, narrowed so all columns and gaps fit in 82%: at
        // width 1000 with 4 columns the fit is (820 - 75) / 4 = 186.25, so cards are 110; with 8
        // columns they shrink to 80.6.
        float gap = width * 0.025f, card = Math.min(width * 0.11f,
            (width * 0.82f - gap * (columns - 1)) / columns);
        // The first row uses the lighter colour.
        for (int row = 0; row <= rows; ++row) for (int column = 0; column < columns; ++column) {
            box(canvas, width * 0.09f + column * (card + gap), height * 0.46f + row * height * 0.105f,
                card, height * 0.075f, 4, row == 0 ? 0xff8bb7d8 : 0xff607e99);
        }
        canvas.restore();
    }
}
