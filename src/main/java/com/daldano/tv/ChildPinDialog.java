/*
 * Shows a full-screen PIN screen for entry with a remote, with one field when verifying and a
 * second confirmation field when creating a PIN. onCreate builds its own layout and buttons
 * instead of AlertDialog's standard ones, so getButton is overridden to hand them out. They are
 * null until onCreate runs, which is why the submit handler is attached from onShow. Keyboard
 * requests go through showKeyboard, which focuses a field, remembers it in pendingEditor and posts
 * showPendingKeyboard. The request stays pending until showSoftInput accepts it, and
 * onWindowFocusChanged retries it whenever the window regains focus.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ChildPinDialog extends AlertDialog {
    public final Activity activity;
    public final boolean create;
    public final EditText input;
    public final EditText confirmation;
    public Button positive;
    public Button negative;
    public boolean keyboardRequested;
    public EditText pendingEditor;

    /**
     * Fields are typed EditText, but the parameters only accept ChildPinInput, which keeps the
     * casts in onCreate valid.
     */
    public ChildPinDialog(Activity activity, boolean create, ChildPinInput input, ChildPinInput confirmation) {
        super(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        this.activity = activity;
        this.create = create;
        this.input = input;
        this.confirmation = confirmation;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Activity a = activity;
        LinearLayout shell = Lunar.page(a);
        Lunar.header(shell);
        ScrollView scroller = new ScrollView(a);
        scroller.setFillViewport(true);
        shell.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, Lunar.dp(a, 35), 0, Lunar.dp(a, 14));
        scroller.addView(root);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card is capped by Lunar.dp(a, 380) and by the screen width less Lunar.dp(a, 96); if
        // Lunar.dp gave 2 pixels per unit, a 720-pixel screen would get min(760, 720 - 192) = 528.
        int cardWidth = Math.min(Lunar.dp(a, 380), a.getResources().getDisplayMetrics().widthPixels - Lunar.dp(a, 96));
        root.addView(card, new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(Lunar.text(a, a.getString(R.string.child_lock_parent), 11, 0xff6443dc, true));
        card.addView(Lunar.text(a, a.getString(create ? R.string.child_lock_pin_setup_title : R.string.child_lock_enter_pin), 28, 0xff252342, true));
        TextView hint = Lunar.text(a, a.getString(create ? R.string.child_lock_pin_setup_hint : R.string.child_lock_pin_verify_hint), 12, 0xff65617b, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = Lunar.dp(a, 6);
        hintParams.bottomMargin = Lunar.dp(a, 12);
        card.addView(hint, hintParams);
        EditText firstFocus = input;
        field(card, (ChildPinInput) input, create ? R.string.child_lock_new_pin : R.string.child_lock_enter_pin);
        // In verify mode the confirmation field is never added to the layout.
        if (create) field(card, (ChildPinInput) confirmation, R.string.child_lock_confirm_pin);
        positive = Lunar.button(a, a.getString(create ? R.string.child_lock_pin_save : R.string.child_lock_pin_verify), true);
        LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Lunar.dp(a, 43));
        positiveParams.topMargin = Lunar.dp(a, 14);
        card.addView(positive, positiveParams);
        negative = Lunar.button(a, a.getString(android.R.string.cancel), false);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Lunar.dp(a, 36));
        cancelParams.topMargin = Lunar.dp(a, 7);
        card.addView(negative, cancelParams);
        // cancel() rather than dismiss() so any cancel listener, such as ChildPinCancelListener,
        // runs.
        negative.setOnClickListener(v -> cancel());
        TextView footer = Lunar.text(a, a.getString(R.string.child_lock_remote_hint), 11, 0xff65617b, false);
        footer.setGravity(Gravity.END);
        shell.addView(footer);
        setContentView(shell);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xfffffdf7));
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        getWindow().setDimAmount(0f);
        // Clearing these flags lets the window take input-method focus, so the soft keyboard can
        // attach to the PIN fields.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // ADJUST_RESIZE shrinks the window when the keyboard appears, letting the ScrollView keep
        // the fields reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        firstFocus.requestFocus();
    }

    public void field(LinearLayout parent, ChildPinInput target, int title) {
        Activity a = activity;
        TextView label = Lunar.text(a, a.getString(title), 12, 0xff252342, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = Lunar.dp(a, 7);
        labelParams.bottomMargin = Lunar.dp(a, 5);
        parent.addView(label, labelParams);
        target.setHint("");
        // Only the first field of a create dialog gets Next; every other field gets Done, and
        // ChildPinEditorActionListener acts on both.
        int action = create && target == input ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        target.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | action);
        target.setOnClickListener(v -> showKeyboard(target));
        // openKeyboard lets ChildPinInput reach showKeyboard from its pre-IME key handling.
        target.openKeyboard = () -> showKeyboard(target);
        target.setOnKeyListener((v, code, event) -> {
            // Only the key-up opens the keyboard and is consumed; the key-down returns false and
            // keeps default handling.
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && event.getAction() == KeyEvent.ACTION_UP) {
                showKeyboard(target);
                return true;
            }
            return false;
        });
        target.setOnEditorActionListener(new ChildPinEditorActionListener(this, target));
        target.setTextColor(0xff252342);
        target.setTextSize(22);
        target.setPadding(Lunar.dp(a, 12), 0, Lunar.dp(a, 12), 0);
        // StateListDrawable uses the first matching state, so the focused border must be added
        // before the empty catch-all state.
        StateListDrawable fill = new StateListDrawable();
        fill.addState(new int[]{android.R.attr.state_focused}, Lunar.raised(a, 0xffffffff, 0xff6443dc, 10));
        fill.addState(new int[]{}, Lunar.raised(a, 0xffffffff, 0xffe5e1d7, 10));
        target.setBackground(fill);
        parent.addView(target, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Lunar.dp(a, 42)));
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) return;
        // The first focus gain opens the keyboard on the first field; later gains retry a request
        // that showPendingKeyboard could not complete.
        if (!keyboardRequested) {
            keyboardRequested = true;
            showKeyboard(input);
        } else {
            showPendingKeyboard();
        }
    }

    public void showKeyboard(EditText target) {
        target.requestFocus();
        pendingEditor = target;
        // Posting runs the attempt after the focus change has been processed.
        target.post(this::showPendingKeyboard);
    }

    public void showPendingKeyboard() {
        EditText target = pendingEditor;
        // Returning early leaves pendingEditor set, so onWindowFocusChanged can retry once the
        // dialog shows and the field has window focus.
        if (target == null || !isShowing() || !target.hasWindowFocus()) return;
        InputMethodManager methods = activity.getSystemService(InputMethodManager.class);
        // The request is cleared only when the input method accepts it.
        if (methods != null && methods.showSoftInput(target, 0)) pendingEditor = null;
    }

    @Override
    public Button getButton(int which) {
        // Any other button index returns null.
        if (which == DialogInterface.BUTTON_POSITIVE) return positive;
        if (which == DialogInterface.BUTTON_NEGATIVE) return negative;
        return null;
    }
}
