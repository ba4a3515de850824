/*
 * Key listener for the top button bar. Up is always swallowed, and down sends focus into the grid.
 * Left and right are swallowed on the buttons at either end of the bar, and mirrored swaps which
 * end holds btnSettings. Only key-down events are handled; everything else returns false so normal
 * handling continues.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.View;

public final class MainActivityFocusKeyListener implements View.OnKeyListener {
    public final MainActivity activity;
    public final boolean mirrored;

    public MainActivityFocusKeyListener(MainActivity activity, boolean mirrored) {
        this.activity = activity;
        this.mirrored = mirrored;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent ev) {
        MainActivity activity = this.activity;
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // In single-row mode the last focused tile is reused; otherwise its column is
                // kept, so with COLUMNS of 6 and lastFocused 14, focus goes to tile 2.
                activity.focusTile(activity.singleRow
                        ? MainActivity.lastFocused
                        : MainActivity.lastFocused % MainActivity.COLUMNS);
                return true;
            }
            // By default the far edge is btnInputs when that button is visible, otherwise the view
            // returned by firstTopButton.
            int firstTopButton = activity.btnInputs.getVisibility() == View.VISIBLE
                    ? R.id.btnInputs : activity.firstTopButton().getId();
            // With pond buttons present, the first visible button of the top bar is the edge.
            boolean rtlRow = !mirrored && !activity.pondButtons.isEmpty();
            // The first visible child of topButtons replaces that default, so hidden buttons never
            // count as the edge.
            if (rtlRow) {
                android.view.ViewGroup row = activity.findViewById(R.id.topButtons);
                for (int index = 0; index < row.getChildCount(); index++) {
                    View candidate = row.getChildAt(index);
                    if (candidate.getVisibility() == View.VISIBLE) {
                        firstTopButton = candidate.getId();
                        break;
                    }
                }
            }
            // Swallow left/right on the outermost buttons so focus cannot leave the bar.
            int leftTopButton = mirrored ? R.id.btnSettings : firstTopButton;
            int rightTopButton = mirrored ? firstTopButton : R.id.btnSettings;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? v.getId() == leftTopButton :
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && v.getId() == rightTopButton)
                return true;
        }
        return false;
    }
}
