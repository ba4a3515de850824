package com.daldano.tv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The captions of one aerial film: its label and the timed cues from the catalogue. */
public final class AerialCaptions {
    /** One caption, shown from its start second until the next cue starts. */
    public static final class Cue {
        public final int seconds;
        public final String english;
        public final String chinese;

        public Cue(int seconds, String english, String chinese) {
            this.seconds = seconds;
            this.english = english;
            this.chinese = chinese;
        }
    }

    public final String label;
    /** Sorted by start second, as ScreensaverInfo.onPosition expects. */
    public final List<Cue> cues;

    public AerialCaptions(String label, List<Cue> cues) {
        this.label = label;
        ArrayList<Cue> sorted = new ArrayList<>(cues);
        // Id 1 reads a cue's seconds; the sort is stable, so cues with the same start keep their
        // catalogue order.
        sorted.sort(Comparator.comparingInt(new KeyLookup(1)));
        this.cues = sorted;
    }
}
