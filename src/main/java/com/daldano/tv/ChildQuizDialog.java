/*
 * Shows a translucent fullscreen-themed dialog that, once shown, is resized to 62% of the display
 * width with content height and a 35% dim behind it.
 */
package com.daldano.tv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class ChildQuizDialog extends Dialog {
    public ChildQuizDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        // Integer arithmetic truncates: a 1920-pixel display gives 1920 * 62 / 100 = 1190 pixels
        // wide.
        window.setLayout(
                getContext().getResources().getDisplayMetrics().widthPixels * 62 / 100,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.35f);
    }
}
