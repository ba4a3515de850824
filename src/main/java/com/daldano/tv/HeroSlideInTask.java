package com.daldano.tv;

public final class HeroSlideInTask implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ float f$3;

    public /* synthetic */ HeroSlideInTask(MainActivity mainActivity, int i, String str, float f) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.f$0;
        int i2 = this.f$1;
        mainActivity.fillHero(this.f$2, i2);
        // The hero starts 12dp to the right and slides back to 0 while fading to full alpha over
        // 200 ms.
        mainActivity.hero.setY(this.f$3);
        mainActivity.hero.setTranslationX(mainActivity.density * 12.0f);
        mainActivity.hero.animate().alpha(1.0f).translationX(0.0f).setDuration(200L).start();
    }
}
