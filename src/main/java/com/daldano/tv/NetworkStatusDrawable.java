/*
 * Draws a white connection icon in a 28-unit space stretched to the bounds. It shows a wired port
 * when ethernet is set and three Wi-Fi arcs otherwise, with the arcs lit by signal level. An
 * overlay marks the state: a slash when offline, or an amber exclamation mark when online but not
 * validated.
 */
package com.daldano.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class NetworkStatusDrawable extends Drawable {
    /**
     * All state is final, so a change in connection needs a new drawable.
     */
    public final boolean ethernet, online, validated;
    public final int level, size;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NetworkStatusDrawable(float density, boolean ethernet, boolean online, boolean validated, int level) {
        // The intrinsic size is 18.2 dp on both axes.
        size = Math.round(18.2f * density);
        this.ethernet = ethernet;
        this.online = online;
        this.validated = validated;
        this.level = level;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Each axis scales on its own, so bounds that are not square stretch the icon.
        canvas.scale(getBounds().width() / 28f, getBounds().height() / 28f);
        // The colour is reset on every draw because the unvalidated branch leaves the paint amber.
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2.1f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (ethernet) {
            canvas.drawRoundRect(5, 3, 23, 19, 2, 2, paint);
            canvas.drawLine(10, 19, 10, 23, paint);
            canvas.drawLine(18, 19, 18, 23, paint);
            canvas.drawLine(10, 23, 18, 23, paint);
            for (int port = 10; port <= 18; port += 4)
                canvas.drawLine(port, 7, port, 11, paint);
        } else {
            float[][] arcs = { { 3, 10, 14, 0, 25, 10 }, { 7, 15, 14, 8, 21, 15 },
                    { 11, 19, 14, 16, 17, 19 } };
            for (int i = 0; i < arcs.length; i++) {
                // Arc i lights when level reaches 4 - i: the outer arc needs 4, the middle 3, the
                // inner 2. Level 3 lights the inner two arcs and dims the outer one to alpha 55.
                paint.setAlpha(online && level >= 4 - i ? 255 : 55);
                Path path = new Path();
                path.moveTo(arcs[i][0], arcs[i][1]);
                path.quadTo(arcs[i][2], arcs[i][3], arcs[i][4], arcs[i][5]);
                canvas.drawPath(path, paint);
            }
            paint.setAlpha(online ? 255 : 70);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(14, 23, 1.5f, paint);
        }
        // Restores full alpha and stroke style after the Wi-Fi branch changed them.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        if (!online)
            canvas.drawLine(4, 3, 24, 25, paint);
        else if (!validated) {
            paint.setColor(0xffffcb75);
            canvas.drawLine(25, 17, 25, 21, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(25, 24, 1.0f, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
