/*
 * Routes a click to one of three actions chosen by kind: launching an app entry, showing the PIN
 * keyboard for an edit field, or opening an intent through the main activity.
 */
package com.daldano.tv;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener whose kind selects the behaviour; argument is what each case needs.
 */
public final class OpenClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public OpenClickListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((AppAdapter) target).launch((AppAdapter.Entry) argument);
                return;
            case 1:
                ((ChildPinDialog) target).showKeyboard((EditText) argument);
                return;
            default:
                MainActivity mainActivity = (MainActivity) target;
                // open() receives a new Intent built from the stored one, so the listener's own
                // intent is not the object handed over on each click.
                mainActivity.open(new Intent((Intent) argument));
                return;
        }
    }
}
