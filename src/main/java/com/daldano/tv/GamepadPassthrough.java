package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.hardware.input.InputManager;
import android.view.InputDevice;

/**
 * Lets gamepad buttons go straight to the app in front: while a gamepad or joystick is connected
 * the service stops filtering key events, and once the last one is gone it filters them again.
 * Set up by the key services only when key_filter and gamepad_passthrough are both on.
 */
public final class GamepadPassthrough implements InputManager.InputDeviceListener {

    public final AccessibilityService service;
    public final InputManager input;

    public GamepadPassthrough(AccessibilityService service) {
        this.service = service;
        this.input = service.getSystemService(InputManager.class);
    }

    /** Re-reads the connected devices and sets the service's key filtering to match. */
    public final void update() {
        boolean gamepad = false;
        for (int id : input.getInputDeviceIds()) {
            InputDevice device = input.getInputDevice(id);
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                gamepad = true;
                break;
            }
        }
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info == null) return;
        int flags = gamepad
                ? info.flags & ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                : info.flags | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        // Written only on a change, so a device event that changes nothing leaves the service as is.
        if (flags != info.flags) {
            info.flags = flags;
            service.setServiceInfo(info);
        }
    }

    @Override public final void onInputDeviceAdded(int deviceId) { update(); }

    @Override public final void onInputDeviceRemoved(int deviceId) { update(); }

    @Override public final void onInputDeviceChanged(int deviceId) { update(); }
}
