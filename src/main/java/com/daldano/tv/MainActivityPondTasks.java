/*
 * Two Runnable classes that carry two integers for later use. MoveToSettle moves an item in the
 * activity's adapter from one position to another. PondControl sets the pond world's fish count
 * and turns a percentage into its tempo.
 */
package com.daldano.tv;

import com.daldano.tv.pond.PondRenderer;
import com.daldano.tv.pond.PondSurface;

final class MainActivityPondTasks {
    private MainActivityPondTasks() {}

    /** Moves an item in the activity's adapter. */
    static final class MoveToSettle implements Runnable {
        private final MainActivity activity;
        private final int first;
        private final int second;

        MoveToSettle(MainActivity activity, int from, int to) {
            this.activity = activity; this.first = from; this.second = to;
        }

        @Override
        public void run() {
            activity.adapter.move(first, second);
        }
    }

    /** Applies a fish count and a speed given in percent to the pond. */
    static final class PondControl implements Runnable {
        private final PondSurface surface;
        private final int first;
        private final int second;

        PondControl(PondSurface surface, int count, int speedPercent) {
            this.surface = surface; this.first = count; this.second = speedPercent;
        }

        @Override
        public void run() {
            PondRenderer pond = surface.pond;
            pond.world.setCount(first);
            // The int is divided by a float, so the fraction is kept: 150 becomes a tempo of 1.5f
            // and 100 becomes 1.0f.
            pond.world.tempo = second / 100f;
        }
    }

}
