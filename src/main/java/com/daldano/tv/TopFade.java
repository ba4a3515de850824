/*
 * Erases the top of a RecyclerView as it scrolls: after the rows draw, a black-to-transparent
 * gradient drawn with DST_OUT removes their pixels fully at the top edge and not at all at the
 * gradient's bottom.
 */
package com.daldano.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import androidx.recyclerview.widget.RecyclerView;

public final class TopFade extends RecyclerView.ItemDecoration {
    public final float length;
    public final Paint paint = new Paint();
    public float shaderHeight = -1;

    public TopFade(float length) {
        this.length = length;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override public final void onDrawOver(Canvas canvas, RecyclerView rows) {
        // The fade height follows the scroll offset, capped at length: with length 48, offset 20
        // gives 20 and offset 300 gives 48.
        float overflow = Math.max(0, Math.min(length, rows.computeVerticalScrollOffset()));
        if (overflow <= 0) return;
        // Rebuilds the gradient only when the height changes.
        if (overflow != shaderHeight) {
            paint.setShader(new LinearGradient(0, 0, 0, overflow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            shaderHeight = overflow;
        }
        canvas.drawRect(0, 0, rows.getWidth(), overflow, paint);
    }
}
