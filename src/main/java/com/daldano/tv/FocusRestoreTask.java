package com.daldano.tv;

/**
 * Puts focus back after a card decision rebuilt the tiles: on the library tile when it was
 * pending, else on the tile with the saved key, else on the saved index clamped into the list.
 * kind 0 is the only one.
 */
public final class FocusRestoreTask implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final boolean libraryWasFocused;
    public final int index;
    public final int kind;

    public FocusRestoreTask(MainActivity activity, String key, boolean libraryWasFocused, int index, int kind) {
        this.activity = activity;
        this.key = key;
        this.libraryWasFocused = libraryWasFocused;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        if (libraryWasFocused && a.appLibrary == null) {
            a.focusLibrary();
            return;
        }
        int position = a.adapter.positionOf(key);
        MainActivity.lastFocused = Math.max(0,
                Math.min(position >= 0 ? position : index, a.adapter.items.size() - 1));
        MainActivity.lastFocusedKey = a.adapter.keyAt(MainActivity.lastFocused);
        a.focusTile(MainActivity.lastFocused);
    }
}
