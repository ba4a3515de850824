/*
 * One scroll listener serves two owners, chosen by classId. Value 0 makes the MainActivity glass
 * overlay follow the grid's scroll. Any other value moves an AppLibraryDialog highlight
 * horizontally, against the scroll, so the overlay stays over the item.
 */
package com.daldano.tv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class HighlightScrollListener extends RecyclerView.OnScrollListener {
    public final int classId;
    public final Object owner;

    public HighlightScrollListener(Object owner, int classId) {
        this.classId = classId;
        this.owner = owner;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        switch (this.classId) {
            case 0:
                // The glass follows scrolling only while it is shown. glassScrollShift and
                // glassScrollShiftX accumulate the total opposite shift, so scrolling dy 30 and
                // then 20 leaves the shift at -50 and lowers translationY by 50.
                MainActivity mainActivity = (MainActivity) this.owner;
                if (mainActivity.glassShown) {
                    mainActivity.glassScrollShift -= dy;
                    View view = mainActivity.glass;
                    view.setTranslationY(view.getTranslationY() - dy);
                    if (dx != 0) {
                        mainActivity.glassScrollShiftX -= dx;
                        View view2 = mainActivity.glass;
                        view2.setTranslationX(view2.getTranslationX() - dx);
                        return;
                    }
                    return;
                }
                return;
            default:
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.owner;
                // scrollOffset accumulates with the sign of dx while the highlight moves the
                // opposite way; vertical scrolling is ignored for this owner.
                appLibraryDialog.scrollOffset += dx;
                appLibraryDialog.highlight.setTranslationX(appLibraryDialog.highlight.getTranslationX() - dx);
                return;
        }
    }
}
