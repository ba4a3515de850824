package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public abstract class RemoteKeys {
    public static final Pattern NUMERIC_KEY = Pattern.compile("[0-9]{1,6}");
    public static final Pattern KEYCODE_KEY = Pattern.compile("KEYCODE_[A-Z0-9_]+");

    /**
     * Opens the action named by launch. With the child lock on, every call opens MainActivity
     * instead, even for null. Unknown packages, missing activities and refused starts end quietly.
     */
    public static void launch(Context context, String launch) {
        if (ChildLock.locked(context)) {
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (launch == null) {
            return;
        }
        switch (launch) {
            case "screensaver":
            case "back":
            case "home":
            case "mute":
            case "wifi":
            case "sleep":
            case "recents":
            case "settings":
                // Only back, home, recents and sleep map to a global action. Sleep needs API 28
                // and otherwise falls through to no action.
                int global;
                if ("back".equals(launch)) {
                    global = AccessibilityService.GLOBAL_ACTION_BACK;
                } else if ("home".equals(launch)) {
                    global = AccessibilityService.GLOBAL_ACTION_HOME;
                } else if ("recents".equals(launch)) {
                    global = AccessibilityService.GLOBAL_ACTION_RECENTS;
                } else if ("sleep".equals(launch) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    global = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
                } else {
                    global = 0;
                }
                if (global != 0) {
                    // A global action needs an AccessibilityService context; from any other
                    // context the key does nothing.
                    if (context instanceof AccessibilityService) {
                        ((AccessibilityService) context).performGlobalAction(global);
                    }
                    return;
                }
                if ("settings".equals(launch)) {
                    start(context, Lunar.intent(context, Settings.ACTION_SETTINGS));
                    return;
                }
                if ("wifi".equals(launch)) {
                    start(context, Lunar.intent(context, Settings.ACTION_WIFI_SETTINGS));
                    return;
                }
                if ("screensaver".equals(launch)) {
                    Intent screensaver = new Intent(Intent.ACTION_MAIN)
                            .setClassName("com.android.systemui", "com.android.systemui.Somnambulator");
                    // Falls back to the app's own ClockActivity when the system screensaver
                    // activity does not resolve.
                    if (context.getPackageManager().resolveActivity(screensaver, 0) == null) {
                        screensaver = new Intent(context, ClockActivity.class);
                    }
                    start(context, screensaver);
                    return;
                }
                if ("mute".equals(launch)) {
                    AudioManager audio = context.getSystemService(AudioManager.class);
                    if (audio != null) {
                        // Toggles mute on the music stream and shows the volume UI.
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
                    }
                    return;
                }
                return;
            default:
                break;
        }
        if ("inputs".equals(launch)) {
            try {
                context.startActivity(new Intent(context, MainActivity.class)
                        .setAction("com.android.tv.action.VIEW_INPUTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException unused) {
            }
            return;
        }
        String guidePackage = null;
        // "guide:pkg" opens that package's program guide. An empty package falls through to the
        // later forms.
        if (launch.startsWith("guide:")) {
            String value = launch.substring(6).trim();
            if (!value.isEmpty()) {
                guidePackage = value;
            }
        }
        if (guidePackage != null) {
            start(context, new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(TvContract.Programs.CONTENT_URI, "vnd.android.cursor.dir/program")
                    .setPackage(guidePackage));
            return;
        }

        String inputId = null;
        // "input:id" opens the passthrough channel of that TV input.
        if (launch.startsWith("input:")) {
            String value = launch.substring(6).trim();
            if (!value.isEmpty()) {
                inputId = value;
            }
        }
        if (inputId != null) {
            try {
                Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
                context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, TvContract.Channels.CONTENT_ITEM_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
            return;
        }

        String activityPackage = null;
        if (launch.startsWith("input:")) {
            String value = launch.substring(6).trim();
            if (!value.isEmpty()) {
                activityPackage = value;
            }
        }
        ComponentName ch = null;
        // A value with '/' after the first character is read as a flattened component, "pkg/.Cls".
        if (activityPackage == null && launch.indexOf('/') > 0) {
            ch = ComponentName.unflattenFromString(launch);
        }
        if (ch != null) {
            try {
                context.startActivity(new Intent().setComponent(ch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
            return;
        }
        // Anything else is a package name; the leanback launcher entry wins over the phone one.
        Intent launchIntent = context.getPackageManager().getLeanbackLaunchIntentForPackage(launch);
        if (launchIntent == null) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(launch);
        }
        if (launchIntent == null) {
            return;
        }
        try {
            context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * The press table: each tracked press by device, key code and scan code, and the main-thread
     * handler that runs the hold tasks.
     */
    public static final class Presses {
        public HashMap<String, Press> table;
        public TrafficProperties handler;
    }

    public static Presses presses;

    /**
     * Runs single on a short press and held on a long one. Returns true, consuming the key,
     * whenever either action is set.
     */
    public static boolean handle(Context context, KeyEvent event, String single, String held) {
        if (single == null && held == null) {
            return false;
        }
        if (presses == null) {
            // Press table keyed by device, key code and scan code, plus the main-thread handler for holds.
            TrafficProperties cues = new TrafficProperties(new Handler(Looper.getMainLooper()));
            Presses table = new Presses();
            table.table = new HashMap<>();
            table.handler = cues;
            presses = table;
        }
        // Presses are tracked per device, key code and scan code, so the same key on two remotes
        // keeps separate timing.
        String id = event.getDeviceId() + ":" + event.getKeyCode() + ":" + event.getScanCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long time = event.getEventTime();
            int repeat = event.getRepeatCount();
            java.util.function.Consumer<String> ch = s -> launch(context, s);
            // Auto-repeat downs while held are swallowed; only the first down starts timing.
            if (repeat != 0) return true;
            Press press = presses.table.computeIfAbsent(id, unused -> new Press());
            // A down delivered twice with the same event time is ignored.
            if (press.downAt == time) return true;
            if (press.hold != null) {
                ((Handler) presses.handler.content).removeCallbacks(press.hold);
            }
            press.downAt = time;
            press.fired = false;
            press.hold = null;
            if (held != null) {
                // The hold task runs after 500 ms unless the release removes it first.
                press.hold = new MainActivity$16$$ExternalSyntheticLambda0(press, ch, held, 3);
                ((Handler) presses.handler.content).postDelayed(press.hold, 500L);
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        long time = event.getEventTime();
        long down = event.getDownTime();
        boolean canceled = event.isCanceled();
        Press press = presses.table.computeIfAbsent(id, unused -> new Press());
        // A duplicate up with the same event time is ignored.
        if (press.upAt == time) return true;
        // True when a down was tracked since the last up. Only then do downAt and press.fired
        // belong to this press.
        boolean fired = press.downAt > press.upAt;
        press.upAt = time;
        if (press.hold != null) {
            ((Handler) presses.handler.content).removeCallbacks(press.hold);
            press.hold = null;
        }
        // A canceled key, or a press whose hold already fired, launches nothing on release.
        if (canceled || (fired && press.fired)) return true;
        // Measured from the tracked down, else the event's own down time. Down at 1000 and up at
        // 1300 gives 300 < 500, so single. A release at 500 ms or later picks held even if the
        // hold task has not run yet.
        launch(context, time - (fired ? press.downAt : down) < 500L || held == null ? single : held);
        return true;
    }

    /**
     * Parses "key: action" lines into key code → action. Splitting on the first colon keeps colons
     * inside the action, as in "23:input:id". A key is 1–6 digits or a KEYCODE_ name. "scan:..."
     * lines match neither pattern and are skipped. Codes ≤ 0 are dropped, and a later line
     * overwrites an earlier one.
     */
    public static HashMap<Integer, String> parseAppKeys(
            Iterable<String> assignments, java.util.function.ToIntFunction<String> keyCodeFromString) {
        HashMap<Integer, String> keys = new HashMap<>();
        for (String assignment : assignments) {
            if (assignment == null) {
                continue;
            }
            String[] parts = assignment.split(":", 2);
            if (parts.length != 2) {
                continue;
            }
            if (parts[1].trim().isEmpty()) {
                continue;
            }
            String key = parts[0].trim();
            int code;
            if (NUMERIC_KEY.matcher(key).matches()) {
                code = Integer.parseInt(key);
            } else if (KEYCODE_KEY.matcher(key).matches()) {
                code = keyCodeFromString.applyAsInt(key);
            } else {
                continue;
            }
            if (code > 0) {
                keys.put(code, parts[1].trim());
            }
        }
        return keys;
    }

    /**
     * Parses "scan:<n>:<action>" lines. The 6-digit limit keeps parseInt from overflowing, and the
     * limit of 3 keeps colons in the action.
     */
    public static HashMap<Integer, String> parseAppScancodes(Iterable<String> assignments) {
        HashMap<Integer, String> keys = new HashMap<>();
        for (String assignment : assignments) {
            if (assignment == null) {
                continue;
            }
            String[] parts = assignment.split(":", 3);
            if (parts.length != 3) {
                continue;
            }
            if (!"scan".equals(parts[0].trim())) {
                continue;
            }
            if (parts[2].trim().isEmpty()) {
                continue;
            }
            String scan = parts[1].trim();
            if (!NUMERIC_KEY.matcher(scan).matches()) {
                continue;
            }
            int code = Integer.parseInt(scan);
            if (code > 0) {
                keys.put(code, parts[2].trim());
            }
        }
        return keys;
    }

    /**
     * Returns the trimmed remainder of each input that starts with prefix. The remainder may be
     * empty.
     */
    public static ArrayList<String> prefixed(Iterable<String> inputs, String prefix) {
        ArrayList<String> values = new ArrayList<>();
        for (String input : inputs) {
            if (input == null) {
                continue;
            }
            String value = input.trim();
            if (value.startsWith(prefix)) {
                values.add(value.substring(prefix.length()).trim());
            }
        }
        return values;
    }

    /**
     * Adds NEW_TASK because callers may hold a non-activity context. Missing or refused activities
     * are ignored.
     */
    public static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }
}
