/*
 * Refills the activity's hero view for a label and position, places it at a fixed y, and slides it
 * in from the right while fading it to full opacity over 200 ms.
 */
package com.daldano.tv;

public final class HeroSlideInTask implements Runnable {
    public final MainActivity activity;
    public final int position;
    public final String label;
    public final float y;

    public HeroSlideInTask(MainActivity mainActivity, int i, String str, float f) {
        this.activity = mainActivity;
        this.position = i;
        this.label = str;
        this.y = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i2 = this.position;
        mainActivity.fillHero(this.label, i2);
        mainActivity.hero.setY(this.y);
        // The start offset is 12 dp to the right, so at density 2 the hero begins 24 px right and
        // animates back to 0. Alpha animates to 1 from whatever value it currently has.
        mainActivity.hero.setTranslationX(mainActivity.density * 12.0f);
        mainActivity.hero.animate().alpha(1.0f).translationX(0.0f).setDuration(200L).start();
    }
}
