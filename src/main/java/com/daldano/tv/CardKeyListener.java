/*
 * Key listener for the two prompt buttons that keeps D-pad focus inside the prompt. Up and down
 * key-downs are always consumed. Left is consumed only on the left button and right only on the
 * right button, and mirrored swaps which of btnShow and btnKeep sits on each side. Key releases
 * and other keys pass through.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.View;

public final class CardKeyListener implements View.OnKeyListener {
    public final boolean mirrored;

    public CardKeyListener(boolean m) {
        this.mirrored = m;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent ev) {
        int vid = v.getId();
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                boolean m = mirrored;
                boolean result;
                // Swallow left/right on the outer button so focus stays in the prompt.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // When not mirrored, btnKeep is the left edge: left on btnKeep is eaten, while
                    // left on btnShow returns false and moves focus.
                    result = vid == (m ? R.id.btnShow : R.id.btnKeep);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    result = vid == (m ? R.id.btnKeep : R.id.btnShow);
                } else {
                    return false;
                }
                return result;
            } else {
                return true;
            }
        }
        return false;
    }
}
