package com.daldano.tv;

import android.media.tv.TvInputManager;

/** TV input changes refresh the Inputs button; the callbacks arrive on the activity's handler. */
public final class InputChangeCallback extends TvInputManager.TvInputCallback {
    public final MainActivity activity;

    public InputChangeCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    private void refresh() {
        MainActivity mainActivity = this.activity;
        // A callback may still arrive while the activity is being torn down.
        if (mainActivity.isDestroyed()) return;
        mainActivity.updateInputsButton();
    }

    @Override
    public final void onInputAdded(String inputId) {
        refresh();
    }

    @Override
    public final void onInputRemoved(String inputId) {
        refresh();
    }

    @Override
    public final void onInputStateChanged(String inputId, int state) {
        refresh();
    }

    @Override
    public final void onInputUpdated(String inputId) {
        refresh();
    }
}
