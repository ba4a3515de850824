/*
 * Full-screen overlay that draws a clock and a caption of up to two lines in the lower left, all
 * sized from the view height. tick updates the clock on each minute boundary, onPosition picks the
 * caption from the cues for the playback position, and hide fades the overlay out. Each update
 * sets the content description to the clock and caption. Detaching removes both posted runnables
 * and cancels any fade.
 */
package com.daldano.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;
import java.util.Locale;

/** Ambient clock and locale-selected caption overlay. */
public final class ScreensaverInfo extends View implements AerialPlayer.Listener {
    public final TextPaint clockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Chinese cue text is preferred only when the first configured locale's language is "zh".
     */
    public final boolean chinese;

    public String clock = "";
    public AerialCaptions captions;
    public String caption = "";
    public StaticLayout captionLayout;
    public boolean shownOnce;
    public final ScreensaverInfoAction hide = new ScreensaverInfoAction(this, 0);
    /** Refreshes the clock text and schedules itself for the next minute. */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            clock = DateFormat.getTimeFormat(getContext()).format(new Date());
            setContentDescription(clock + "\n" + caption);
            invalidate();
            // The delay lands on the next minute boundary: at 42,300 ms into a minute it is 60,000
            // - 42,300 = 17,700 ms.
            postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L);
        }
    };

    public ScreensaverInfo(Context context) {
        super(context);
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        chinese = "zh".equals(locale.getLanguage());
        clockPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        captionPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        clockPaint.setColor(0xffffffff);
        captionPaint.setColor(0xffffffff);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setVisibility(INVISIBLE);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Sizes follow the view height; at 1080 the clock is 135 px and the caption 34.56 px, and
        // shadows scale by height / 1080.
        clockPaint.setTextSize(height * 0.125f);
        captionPaint.setTextSize(height * 0.032f);
        float scale = height / 1_080f;
        clockPaint.setShadowLayer(4 * scale, 0, scale, 0x80000000);
        captionPaint.setShadowLayer(3 * scale, 0, scale, 0x99000000);
        // Dropping the layout makes the next onDraw rebuild it at the new width and text size.
        captionLayout = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getWidth() * 0.055f;
        // The clock baseline sits at 83.5% of the height, 5.5% in from the left.
        canvas.drawText(clock, left, getHeight() * 0.835f, clockPaint);
        // Built lazily and reused until the caption or size changes, 89% of the width (at least 1
        // px), ellipsized after two lines.
        if (captionLayout == null) captionLayout = StaticLayout.Builder.obtain(
            caption, 0, caption.length(), captionPaint,
            Math.max(1, Math.round(getWidth() * 0.89f)))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
            .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
        canvas.save();
        // ascent is negative, so the layout moves up by the text's ascent and its first baseline
        // sits near 91% of the height.
        canvas.translate(left, getHeight() * 0.91f + captionPaint.ascent());
        captionLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onDetachedFromWindow() {
        // Posted runnables hold this view, so both are removed when it leaves the window.
        removeCallbacks(hide);
        removeCallbacks(tick);
        animate().cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPosition(int positionMs) {
        // Cues are not scanned while the overlay is hidden or has no captions.
        if (captions == null || getVisibility() != VISIBLE) return;
        // Latest cue that has started, in the preferred language with the other as fallback.
        String next = captions.label;
        for (AerialCaptions.Cue cue : captions.cues) {
            // Cues must be in ascending time order for this break; with cues at 0, 30 and 90 s and
            // position 45,000 ms, the 30 s cue wins and the loop stops at 90 s. A negative
            // position counts as 0.
            if (cue.seconds * 1000L > Math.max(0, positionMs)) break;
            String text = chinese ? cue.chinese : cue.english;
            if (text.isEmpty()) text = chinese ? cue.english : cue.chinese;
            if (!text.isEmpty()) next = text;
        }
        // Only a changed caption rebuilds the layout and redraws.
        if (!next.equals(caption)) {
            caption = next;
            captionLayout = null;
            setContentDescription(clock + "\n" + caption);
            invalidate();
        }
    }
}
