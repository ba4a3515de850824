package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

/**
 * A TV remote for tests and the start: keys go to the topmost focusable window (the activity, a
 * popup or a dialog), and a D-pad key that no view handles moves focus as the system would.
 */
public final class Remote {
    private Remote() {}

    /**
     * Robolectric's getCurrentFocus() returns only what a test set; this keeps it at the view that
     * holds focus in each activity's window, as on a device.
     */
    public static void watchFocus(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle state) {
                a.getWindow().getDecorView().getViewTreeObserver()
                        .addOnGlobalFocusChangeListener((old, now) -> shadowOf(a).setCurrentFocus(now));
            }
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Runs the main looper for half a second; the topmost window that takes keys has window focus. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
            if (views.isEmpty()) return;
            View top = top();
            boolean changed = false;
            for (View v : views) {
                if (v.hasWindowFocus() != (v == top) && v.getViewRootImpl() != null) {
                    v.getViewRootImpl().windowFocusChanged(v == top);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    /** The root view of the topmost window that takes keys. */
    public static View top() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams lp
                    && (lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 && v.isShown()) return v;
        }
        return views.get(views.size() - 1);
    }

    public static void press(int code) {
        View root = top();
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focused = root.findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Holds the key down past the long-press timeout, then lets it go. */
    public static void hold(int code) {
        View root = top();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** The first shown view under root whose text is text, or null. */
    public static TextView find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView t && text.contentEquals(t.getText())) return t;
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Focus goes to the row (the clickable view) holding text in the topmost window, then Enter. */
    public static void choose(String text) {
        View row = find(top(), text);
        while (row != null && !row.isClickable()) row = (View) row.getParent();
        if (row == null) throw new AssertionError("no row " + text);
        row.requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
    }
}
