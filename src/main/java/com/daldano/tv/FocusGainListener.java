package com.daldano.tv;

import android.view.View;

public final class FocusGainListener implements View.OnFocusChangeListener {
    public final /* synthetic */ View.OnFocusChangeListener f$0;
    public final /* synthetic */ Runnable f$1;

    public /* synthetic */ FocusGainListener(View.OnFocusChangeListener onFocusChangeListener, Runnable runnable) {
        this.f$0 = onFocusChangeListener;
        this.f$1 = runnable;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        View.OnFocusChangeListener onFocusChangeListener = this.f$0;
        // The wrapped listener is optional and always sees every change first. The runnable runs
        // only when focus is gained.
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, z);
        }
        if (z) {
            this.f$1.run();
        }
    }
}
