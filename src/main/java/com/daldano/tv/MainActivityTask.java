/*
 * Runs one deferred UI action on MainActivity, chosen by the integer given at construction. The
 * actions are: moving focus to the library button placed after the app tiles; reposting itself as
 * step 2 so the pond menu opens on a later pass of the root view's queue; showing inputs;
 * overlaying a randomized petal shower; and, for any other value, refreshing the Wi-Fi label. Each
 * branch reads or changes only state on the activity it was given.
 */
package com.daldano.tv;

import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;

public final class MainActivityTask implements Runnable {
    /**
     * 0 focuses the library button, 1 defers the pond menu, 2 opens it, 3 shows inputs, 4 plays
     * petals, and anything else updates Wi-Fi.
     */
    public final int classId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.classId = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = 0;
        MainActivity mainActivity = this.activity;
        switch (this.classId) {
            case 0:
                // Skipped while an app library is open or the window lacks focus;
                // libraryFocusPending then stays as it was.
                if (mainActivity.appLibrary == null && mainActivity.hasWindowFocus()) {
                    int appCount = mainActivity.adapter.appCount();
                    // The library entry is looked up at the adapter position equal to appCount();
                    // if no holder is laid out there, nothing happens.
                    RecyclerView.ViewHolder findViewHolderForAdapterPosition = mainActivity.grid.findViewHolderForAdapterPosition(appCount);
                    if (findViewHolderForAdapterPosition != null) {
                        AppAdapter appAdapter = mainActivity.adapter;
                        if (appAdapter.isLibraryAt(appAdapter.appCount()) && findViewHolderForAdapterPosition.itemView.findViewById(R.id.btnLibrary).requestFocus()) {
                            // The pending flag is cleared only when requestFocus() actually
                            // succeeded, so it keeps recording whether focus was placed.
                            mainActivity.libraryFocusPending = false;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Posting to root puts the pond menu behind whatever is already queued on that
                // view instead of opening it now.
                mainActivity.root.post(new MainActivityTask(mainActivity, 2));
                return;
            case 2:
                MainActivity.openPondMenu(mainActivity);
                return;
            case 3:
                mainActivity.showInputs();
                return;
            case 4:
                // No overlay is added to an activity that is finishing or destroyed.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    PetalShowerView petalShowerView = new PetalShowerView(mainActivity);
                    mainActivity.root.addView(petalShowerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    MainActivityDeferredActions.RemovePetals removePetals = new MainActivityDeferredActions.RemovePetals(mainActivity, petalShowerView);
                    boolean playing = petalShowerView.playing;
                    Runnable finish = petalShowerView.finish;
                    // Stop a shower that is still running before starting a new one.
                    if (playing) {
                        petalShowerView.removeCallbacks(finish);
                        petalShowerView.finish();
                    }
                    // The per-petal arrays are reallocated only when shorter than 60, so larger
                    // arrays are reused and only the first `count` entries are used.
                    int count = 60;
                    if (petalShowerView.xFrac.length < count) {
                        petalShowerView.xFrac = new float[count];
                        petalShowerView.delay = new float[count];
                        petalShowerView.life = new float[count];
                        petalShowerView.drop = new float[count];
                        petalShowerView.size = new float[count];
                        petalShowerView.swayAmp = new float[count];
                        petalShowerView.swayFreq = new float[count];
                        petalShowerView.swayPhase = new float[count];
                        petalShowerView.rot0 = new float[count];
                        petalShowerView.spin = new float[count];
                        petalShowerView.flipFreq = new float[count];
                        petalShowerView.flipPhase = new float[count];
                        petalShowerView.color = new int[count];
                        petalShowerView.shape = new int[count];
                    }
                    petalShowerView.count = count;
                    petalShowerView.duration = 2200L;
                    petalShowerView.onDone = removePetals;
                    // Randomize each petal's timing, motion and look.
                    for (; i < count; i++) {
                        Random rnd = petalShowerView.rnd;
                        // Stratified spread: petal i lands at a random point in slice [i/60,
                        // (i+1)/60), so i=30 with a draw of 0.5 gives 30.5/60 ≈ 0.508, and the
                        // petals cover the width evenly.
                        petalShowerView.xFrac[i] = (rnd.nextFloat() + i) / count;
                        petalShowerView.delay[i] = rnd.nextFloat() * 0.32f;
                        float nextFloat = rnd.nextFloat();
                        float delay = petalShowerView.delay[i];
                        float sign = 1.0f;
                        // Life runs from 0.6 up to 1 - delay, so delay + life never exceeds 1; for
                        // delay 0.2 and a draw of 0.5, life = 0.2*0.5 + 0.6 = 0.7. Because delay
                        // is at most 0.32, the range stays positive.
                        petalShowerView.life[i] = (1.0f - delay - 0.6f) * nextFloat + 0.6f;
                        // Ranges set here: drop 0.8–1.15, size 9–16, sway amplitude 10–34, sway
                        // frequency 0.5–1.1, and phases over a full 2π turn.
                        petalShowerView.drop[i] = rnd.nextFloat() * 0.35f + 0.8f;
                        petalShowerView.size[i] = rnd.nextFloat() * 7.0f + 9.0f;
                        petalShowerView.swayAmp[i] = rnd.nextFloat() * 24.0f + 10.0f;
                        petalShowerView.swayFreq[i] = rnd.nextFloat() * 0.6f + 0.5f;
                        petalShowerView.swayPhase[i] = rnd.nextFloat() * 6.2831855f;
                        petalShowerView.rot0[i] = rnd.nextFloat() * 360.0f;
                        // Spin magnitude is 40–160, and a coin flip sets its direction.
                        float spinSpeed = rnd.nextFloat() * 120.0f + 40.0f;
                        if (!rnd.nextBoolean()) {
                            sign = -1.0f;
                        }
                        petalShowerView.spin[i] = spinSpeed * sign;
                        petalShowerView.flipFreq[i] = rnd.nextFloat() + 0.4f;
                        petalShowerView.flipPhase[i] = rnd.nextFloat() * 6.2831855f;
                        // Color is an index 0–4, and shape indexes the view's shapes array.
                        petalShowerView.color[i] = rnd.nextInt(5);
                        petalShowerView.shape[i] = rnd.nextInt(petalShowerView.shapes.length);
                    }
                    petalShowerView.playing = true;
                    // The start time uses uptimeMillis, `finish` is scheduled 2200 ms later, and
                    // an animation-frame invalidate draws the first frame.
                    petalShowerView.start = SystemClock.uptimeMillis();
                    petalShowerView.postDelayed(finish, petalShowerView.duration);
                    petalShowerView.postInvalidateOnAnimation();
                    return;
                }
                return;
            default:
                // Covers every classId other than 0 through 4.
                mainActivity.updateWifiLabel();
                return;
        }
    }
}
