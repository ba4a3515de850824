/*
 * Receives the result of copying the launcher's pixels into a bitmap and opens
 * AerialScreensaverActivity with that frame. The frame is handed over through the static
 * entryFrame field, and the activity starts without a transition animation.
 */
package com.daldano.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.PixelCopy;

public final class ScreensaverFrameListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final MainActivity activity;
    public final Bitmap bitmap;

    public ScreensaverFrameListener(MainActivity mainActivity, Bitmap bitmap) {
        this.activity = mainActivity;
        this.bitmap = bitmap;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int i) {
        MainActivity mainActivity = this.activity;
        boolean z = mainActivity.headerResumed;
        Bitmap bitmap = this.bitmap;
        // If the activity is no longer resumed, has lost window focus, or is going away, the
        // bitmap is recycled, screensaverOpening is reset, and no screensaver starts.
        if (!z || !mainActivity.hasWindowFocus() || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            bitmap.recycle();
            mainActivity.screensaverOpening = false;
            return;
        }
        // On success the bitmap passes to entryFrame. On failure it is recycled and entryFrame is
        // set to null, so the screensaver starts with no entry frame.
        if (i == PixelCopy.SUCCESS) {
            AerialScreensaverActivity.entryFrame = bitmap;
        } else {
            bitmap.recycle();
            AerialScreensaverActivity.entryFrame = null;
        }
        mainActivity.startActivity(new Intent(mainActivity, AerialScreensaverActivity.class));
        // Passing 0 for both animations turns off the activity transition.
        mainActivity.overridePendingTransition(0, 0);
    }
}
