/*
 * Moves the tile at from to to, then moves the named package, from wherever the first move left
 * it, into slot from; its position is looked up only after the first move.
 */
package com.daldano.tv;

public final class MoveAppTask implements Runnable {
    public final MainActivity activity;
    public final int from;
    public final int to;
    public final String packageName;

    public MoveAppTask(MainActivity activity, int from, int to, String packageName) {
        this.activity = activity;
        this.from = from;
        this.to = to;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        AppAdapter appAdapter = mainActivity.adapter;
        appAdapter.move(this.from, this.to);
        AppAdapter movedAdapter = mainActivity.adapter;
        movedAdapter.move(movedAdapter.positionOf(this.packageName), this.from);
    }
}
