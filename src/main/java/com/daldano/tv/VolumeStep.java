package com.daldano.tv;

import android.media.AudioManager;

/** One volume step on the music stream, raised for a positive direction and lowered otherwise. */
public final class VolumeStep implements Runnable {

    private final AudioManager audio; private final int direction;
    public VolumeStep(AudioManager audio, int direction) { this.audio = audio; this.direction = direction; }

    @Override public final void run() {
        // Only the pending step is tracked in Shamsi; once it has run there is none to cancel.
        if (Shamsi.step == this) Shamsi.step = null;
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }

}
