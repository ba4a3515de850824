/*
 * Accessibility service that uses remote keys to open bound apps or the TV input list.
 * onServiceConnected reads the config once, and onKeyEvent then tries volume handling, scancode
 * bindings and keycode bindings in that order before checking the TV, TV input and configured
 * input keys. It handles no accessibility events, does not wait for a user unlock before reading
 * the config and has no front-only bindings.
 */
package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InputKeyService extends AccessibilityService {

    /**
     * Extra keycodes that open the input list the same way as KEYCODE_TV and KEYCODE_TV_INPUT.
     */
    public int[] inputKeycodes = new int[0];
    public Map appKeys = Collections.emptyMap();
    public Map appScancodes = Collections.emptyMap();
    public Map holdAppKeys = Collections.emptyMap();
    public Map holdAppScancodes = Collections.emptyMap();
    public GamepadPassthrough gamepads;
    /**
     * When set, Shamsi.handle sees each key first and onDestroy clears Shamsi's pending step.
     */
    public boolean consumeVolumeKeys;
    /**
     * While set, this class's name stays recorded as true in the accessibility_helpers preferences
     * until unbind.
     */
    public boolean repairRecord;

    @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override public final void onDestroy() {
        // Removes the input device listener added in onServiceConnected.
        if (gamepads != null) gamepads.input.unregisterInputDeviceListener(gamepads);
        if (consumeVolumeKeys) {
            Handler volumeHandler = Shamsi.handler;
            if (volumeHandler != null && Shamsi.step != null) volumeHandler.removeCallbacks(Shamsi.step);
            Shamsi.step = null;
        }
        super.onDestroy();
    }

    @Override public final void onInterrupt() {
    }

    @Override public final boolean onKeyEvent(KeyEvent event) {
        // A key taken by volume handling or either binding table goes no further.
        if (consumeVolumeKeys && Shamsi.handle(this, event)) return true;
        if (RemoteKeys.handle(this, event, (String) appScancodes.get(event.getScanCode()),
                (String) holdAppScancodes.get(event.getScanCode()))) return true;
        if (RemoteKeys.handle(this, event, (String) appKeys.get(event.getKeyCode()),
                (String) holdAppKeys.get(event.getKeyCode()))) return true;
        int code = event.getKeyCode();
        // TV and TV input keys, plus any configured key, open the input list.
        if (code != KeyEvent.KEYCODE_TV && code != KeyEvent.KEYCODE_TV_INPUT) {
            boolean eat = false;
            for (int k: inputKeycodes) if (code == k) { eat = true; break; }
            // Keys that match none of these return false and reach the system.
            if (!eat) return false;
        }
        // Down and up are both consumed; the input list starts only on an uncanceled release.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            // A missing input list activity is ignored and the key still counts as consumed.
            try { startActivity(new Intent("com.android.tv.action.VIEW_INPUTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (ActivityNotFoundException ignored) { }
        }
        return true;
    }

    @Override public final void onServiceConnected() {
        super.onServiceConnected();
        Config c = Config.load(this);
        repairRecord = c.restoreKeyServices;
        if (repairRecord) getSharedPreferences("accessibility_helpers", MODE_PRIVATE)
                .edit().putBoolean(getClass().getName(), true).apply();
        inputKeycodes = c.inputKeycodes;
        consumeVolumeKeys = c.consumeVolumeKeys;
        List bindings = c.appKeys;
        appKeys = RemoteKeys.parseAppKeys(bindings, new KeyLookup(0));
        appScancodes = RemoteKeys.parseAppScancodes(bindings);
        boolean passthrough = c.keyFilter;
        if (!passthrough) {
            AccessibilityServiceInfo ai = getServiceInfo();
            // Clearing this flag stops onKeyEvent from being called for any key.
            if (ai != null) { ai.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS; setServiceInfo(ai); }
        }
        holdAppKeys = RemoteKeys.parseAppKeys(RemoteKeys.prefixed(bindings, "hold:"), new KeyLookup(0));
        holdAppScancodes = RemoteKeys.parseAppScancodes(RemoteKeys.prefixed(bindings, "hold:"));
        // Created only when key filtering stays on and gamepad passthrough is configured; the null
        // check keeps a second listener from being added.
        if (passthrough && c.gamepadPassthrough && gamepads == null) {
            gamepads = new GamepadPassthrough(this);
            gamepads.input.registerInputDeviceListener(gamepads, null);
            gamepads.update();
        }
    }

    @Override public final boolean onUnbind(Intent intent) {
        // There is no standby case here, so every unbind removes the record while repairRecord is
        // set.
        if (repairRecord) getSharedPreferences("accessibility_helpers", MODE_PRIVATE)
                .edit().remove(getClass().getName()).apply();
        return super.onUnbind(intent);
    }

}
