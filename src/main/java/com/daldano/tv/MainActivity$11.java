package com.daldano.tv;

import android.view.View;

import androidx.recyclerview.widget.FastScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$OnScrollListener;

public final class MainActivity$11 extends RecyclerView$OnScrollListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object this$0;

    public /* synthetic */ MainActivity$11(Object obj, int i) {
        this.$r8$classId = i;
        this.this$0 = obj;
    }

    @Override // androidx.recyclerview.widget.RecyclerView$OnScrollListener
    public final void onScrolled(RecyclerView recyclerView, int i, int i2) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.this$0;
                if (mainActivity.glassShown) {
                    // The glass moves against the scroll so it stays over its item. The
                    // accumulated shift is kept so the property getters can leave it out.
                    mainActivity.glassScrollShift -= i2;
                    View view = mainActivity.glass;
                    view.setTranslationY(view.getTranslationY() - i2);
                    if (i != 0) {
                        mainActivity.glassScrollShiftX -= i;
                        View view2 = mainActivity.glass;
                        view2.setTranslationX(view2.getTranslationX() - i);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                int computeHorizontalScrollOffset = recyclerView.computeHorizontalScrollOffset();
                int computeVerticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                FastScroller fastScroller = (FastScroller) this.this$0;
                int computeVerticalScrollRange = fastScroller.mRecyclerView.computeVerticalScrollRange();
                int height = fastScroller.mRecyclerViewHeight;
                int minimumRange = fastScroller.mScrollbarMinimumRange;
                // A scrollbar is needed when the content is longer than the view and the view is
                // at least the minimum range.
                fastScroller.mNeedVerticalScrollbar = computeVerticalScrollRange - height > 0 && height >= minimumRange;
                int computeHorizontalScrollRange = fastScroller.mRecyclerView.computeHorizontalScrollRange();
                int width = fastScroller.mRecyclerViewWidth;
                boolean needHorizontal = computeHorizontalScrollRange - width > 0 && width >= minimumRange;
                fastScroller.mNeedHorizontalScrollbar = needHorizontal;
                boolean needVertical = fastScroller.mNeedVerticalScrollbar;
                if (needVertical || needHorizontal) {
                    if (needVertical) {
                        float f = height;
                        // Example with height 1000, range 4000 and offset 1000: the thumb centre
                        // is (500 + 1000) * 1000 / 4000 = 375 and the thumb height is min(1000,
                        // 1000000 / 4000) = 250.
                        fastScroller.mVerticalThumbCenterY = (int) ((((f / 2.0f) + computeVerticalScrollOffset) * f) / computeVerticalScrollRange);
                        fastScroller.mVerticalThumbHeight = Math.min(height, (height * height) / computeVerticalScrollRange);
                    }
                    if (fastScroller.mNeedHorizontalScrollbar) {
                        float f2 = width;
                        fastScroller.mHorizontalThumbCenterX = (int) ((((f2 / 2.0f) + computeHorizontalScrollOffset) * f2) / computeHorizontalScrollRange);
                        fastScroller.mHorizontalThumbWidth = Math.min(width, (width * width) / computeHorizontalScrollRange);
                    }
                    int state = fastScroller.mState;
                    // The scrollbar is shown only from states 0 or 1. Any other state is left as
                    // it is.
                    if (state == 0 || state == 1) {
                        fastScroller.setState(1);
                        return;
                    }
                    return;
                }
                // When neither bar is needed, the scrollbar is hidden unless it already is.
                if (fastScroller.mState != 0) {
                    fastScroller.setState(0);
                    return;
                }
                return;
            default:
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.this$0;
                // The offset grows by dx while the highlight moves by -dx, which keeps the
                // highlight over its item.
                appLibraryDialog.scrollOffset += i;
                appLibraryDialog.highlight.setTranslationX(appLibraryDialog.highlight.getTranslationX() - i);
                return;
        }
    }
}
