/*
 * Runs MainActivity.open on the stored intent; kind 0 and every other kind take the same path, so
 * kind has no effect on the result.
 */
package com.daldano.tv;

public final class OpenIntentTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final android.content.Intent intent;

    public OpenIntentTask(MainActivity activity, android.content.Intent intent, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        android.content.Intent intent = this.intent;
        MainActivity m = this.activity;
        switch (this.kind) {
            case 0:
                m.open(intent);
                return;
            default:
                m.open(intent);
                return;
        }
    }
}
