/*
 * Lets a dynamic animation drive a view's translation while keeping a scroll offset held by the
 * owner. classId picks the owner and axis: 0 is MainActivity's glassScrollShiftX on X, 1 is its
 * glassScrollShift on Y, and any other value is AppLibraryDialog's scrollOffset on X with the
 * opposite sign. getValue and setValue undo each other, so animated writes keep the shift.
 */
package com.daldano.tv;

import android.view.View;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

public final class ScrollShiftedTranslation extends FloatPropertyCompat<View> {
    /**
     * Read on every get and set. The owner must be of the type its branch casts to, or the cast
     * throws.
     */
    public final int classId;
    public final Object owner;

    public ScrollShiftedTranslation(Object owner, int classId) {
        // This is only a label for the animation; the real axis comes from classId.
        super("translation");
        this.classId = classId;
        this.owner = owner;
    }

    @Override // androidx.dynamicanimation.animation.FloatPropertyCompat
    public final float getValue(View view) {
        // The value leaves out the scroll compensation, so animations work in layout positions
        // while the scroll shift is preserved.
        switch (this.classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                return view.getTranslationX() - mainActivity.glassScrollShiftX;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.owner;
                return view.getTranslationY() - mainActivity2.glassScrollShift;
            default:
                // setValue inverts this. With translationX 40 and scrollOffset 100 the value is
                // 140, and setting 140 restores 40.
                return view.getTranslationX() + ((AppLibraryDialog) this.owner).scrollOffset;
        }
    }

    @Override // androidx.dynamicanimation.animation.FloatPropertyCompat
    public final void setValue(View view, float f) {
        switch (this.classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // With glassScrollShiftX 30, an animated value of 10 sets translationX 40, and
                // getValue reads 10 again.
                view.setTranslationX(mainActivity.glassScrollShiftX + f);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.owner;
                view.setTranslationY(mainActivity2.glassScrollShift + f);
                return;
            default:
                view.setTranslationX(f - ((AppLibraryDialog) this.owner).scrollOffset);
                return;
        }
    }
}
