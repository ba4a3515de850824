package com.daldano.tv;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener whose behaviour $r8$classId selects. f$1 holds the argument each case needs.
 */
public final class OpenClickListener implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public OpenClickListener(Object target, Object argument, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = argument;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object target = this.f$0;
        Object argument = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                ((AppAdapter) target).launch((AppAdapter.Entry) argument);
                return;
            case 1:
                ((ChildPin$PinDialog) target).showKeyboard((EditText) argument);
                return;
            default:
                int columns = MainActivity.COLUMNS;
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                // A copy of the stored intent is opened, so changes made while opening never reach
                // the stored one.
                mainActivity.open(new Intent((Intent) argument));
                return;
        }
    }
}
