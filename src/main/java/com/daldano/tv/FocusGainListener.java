/*
 * Wraps an optional existing focus listener and also runs a callback each time the view gains
 * focus; the wrapped listener is called first, on both gain and loss.
 */
package com.daldano.tv;

import android.view.View;

public final class FocusGainListener implements View.OnFocusChangeListener {
    public final View.OnFocusChangeListener listener;
    public final Runnable onGain;

    /**
     * The wrapped listener may be null, but onGain must not be, because it is run on every focus
     * gain.
     */
    public FocusGainListener(View.OnFocusChangeListener onFocusChangeListener, Runnable runnable) {
        this.listener = onFocusChangeListener;
        this.onGain = runnable;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        View.OnFocusChangeListener onFocusChangeListener = this.listener;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, z);
        }
        if (z) {
            this.onGain.run();
        }
    }
}
