/*
 * Accessibility service that remaps remote keys and brings this launcher's home screen to the
 * front in place of a stock launcher or, for a while after power-on, a live TV app.
 * onServiceConnected applies the config through loadConfig once the user is unlocked, filling the
 * binding tables, the stock-home class set and the power-on settings and registering
 * ServiceReceiver instances that reload the config, disable the service for standby or reopen the
 * power-on window. onKeyEvent walks its key tables in a fixed order and onAccessibilityEvent
 * watches window changes, and both can end in openHome. The power-on window is the uptime held in
 * powerOnUntil, shared with ServiceReceiver and HomeKeyTask, and setting it to 0 closes it.
 */
package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HomeKeyService extends AccessibilityService {

    // Home activities of the stock launcher; when one of them comes up, our home is opened instead.
    public final HashSet stockHome = new HashSet();
    /**
     * Package from the config for stock home redirection; empty turns the redirect off, and
     * openHome compares it with the package of the current default home.
     */
    public String stockHomePackage = "";
    // Live TV app that is replaced by the home screen while the power-on window is open.
    public String powerOnLiveTv = "";
    // End of the power-on window, in elapsedRealtime milliseconds.
    public long powerOnUntil;
    /**
     * Set when home should open on every power-on, not only over the live TV app; a HomeKeyTask of
     * kind 0 then opens home 800 ms after early boot or screen-on if the window is still open.
     */
    public boolean powerOnAlways;
    /**
     * Screen-on receiver of kind 2; registered only while a power-on redirect is configured and
     * null otherwise.
     */
    public ServiceReceiver screenOnReceiver;
    // Settings key opens Quick Settings instead of the system Settings.
    public boolean settingsPanel;
    /**
     * When set, Shamsi.handle sees each key first and onDestroy clears Shamsi's pending step.
     */
    public boolean consumeVolumeKeys;
    /**
     * When set, Home is always consumed here and opens this home on release instead of reaching
     * the stock launcher.
     */
    public boolean homeLongPressHome;
    /**
     * Copy of the config's restoreKeyServices; while set, this class's name is kept as true in the
     * accessibility_helpers preferences for as long as the service stays bound.
     */
    public boolean repairRecord;
    // Set when the service disables itself for standby; onUnbind then keeps the record.
    public boolean steppingOut;
    // Bindings that apply only while their target package is in front.
    public Map frontAppKeys = Collections.emptyMap();
    public Map frontAppScancodes = Collections.emptyMap();
    // Package of the activity last seen in front.
    public String frontPackage = "";

    // Tracks the package in front; only events that resolve to a real activity count.
    private void dispatchFront(AccessibilityEvent event) {
        // Without front-only bindings frontPackage is never read, so the package lookup is
        // skipped.
        if (frontAppKeys.isEmpty() && frontAppScancodes.isEmpty()) return;
        CharSequence cls = event.getClassName();
        if (event.getPackageName() == null || cls == null) return;
        try {
            ComponentName c = new ComponentName(event.getPackageName().toString(), cls.toString());
            // getActivityInfo throws for a class name that is not a declared activity of that
            // package, so window events raised by such classes leave frontPackage unchanged.
            getPackageManager().getActivityInfo(c, 0);
            frontPackage = c.getPackageName();
        }
        catch (PackageManager.NameNotFoundException e) {
            return;
        }
    }

    // Uses the front-only binding when the package of the regular binding is in front.
    public final String inFront(Map all, Map front, int key) {
        // Example: appKeys maps 183 to "a.b/a.b.Main" and frontAppKeys maps 183 to "c.d"; with
        // frontPackage "a.b" the part before the slash matches and "c.d" is returned, otherwise
        // "a.b/a.b.Main". A binding with no slash is compared whole, and with no regular binding
        // the front one is never used and null comes back.
        String fallback = (String) all.get(key);
        String target = (String) front.get(key);
        if (target != null) {
            String pkg = frontPackage;
            boolean isFront = false;
            if (fallback != null && pkg != null && !pkg.isEmpty()) {
                int slash = fallback.indexOf('/');
                isFront = (slash < 0 ? fallback : fallback.substring(0, slash)).equals(pkg);
            }
            if (isFront) fallback = target;
        }
        return fallback;
    }

    /**
     * Instance currently connected, or null when none is.
     */
    public static HomeKeyService running;

    @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window state changes matter; loadConfig adds this event type only when stock home,
        // power-on or front bindings need it.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // frontPackage is updated before the redirects, so an event that ends in openHome still
        // records the app that came up.
        dispatchFront(event);
        // Within the power-on window the live TV app is replaced by the home screen.
        String target = powerOnLiveTv;
        CharSequence pkg = event.getPackageName();
        long now = SystemClock.elapsedRealtime();
        long until = powerOnUntil;
        // powerOnUntil is 0 while the window is closed, so the time test fails then; the live TV
        // app is matched by package alone.
        if (!target.isEmpty() && pkg != null && target.contentEquals(pkg) && now < until) { openHome(); return; }
        CharSequence cls = event.getClassName();
        // stockHome holds activity class names, so only the class is compared, not the package.
        if (!stockHome.isEmpty() && cls != null && stockHome.contains(cls.toString()))
            openHome();
    }

    @Override public final void onDestroy() {
        // Cleared only when it still points to this instance, so a newer connection is not wiped.
        if (running == this) running = null;
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        if (screenOnReceiver != null) unregisterReceiver(screenOnReceiver);
        if (standbyExit != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is ignored so the rest of the teardown still runs.
                unregisterReceiver(standbyExit);
            } catch (RuntimeException e) {
            }
            standbyExit = null;
        }
        // Removes the input device listener that loadConfig registered.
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

    public ServiceReceiver unlockReceiver;

    /**
     * Scancodes that act as the Settings key, read from resources on connect even before unlock;
     * settingsKeycodes comes from the config.
     */
    public int[] settingsScancodes = new int[0];
    public int[] settingsKeycodes = new int[0];
    /**
     * Short-press bindings by keycode and scancode; inFront treats the part of a value before any
     * '/' as its package.
     */
    public Map appKeys = Collections.emptyMap();
    public Map appScancodes = Collections.emptyMap();
    // Bindings for a held key, kept apart from the short-press tables.
    public Map holdAppKeys = Collections.emptyMap();
    public Map holdAppScancodes = Collections.emptyMap();
    /**
     * Main-thread handler for the delayed HomeKeyTask posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created only when key filtering stays on and gamepad passthrough is configured; null
     * otherwise.
     */
    public GamepadPassthrough gamepads;

    /**
     * Screen-off receiver of kind 1 from armStandbyExit, null until armed.
     */
    public ServiceReceiver standbyExit;

    @Override public final boolean onKeyEvent(KeyEvent event) {
        // Any key press other than power or wakeup closes the power-on window.
        if (powerOnUntil != 0 && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_POWER && event.getKeyCode() != KeyEvent.KEYCODE_WAKEUP) powerOnUntil = 0;
        // Volume handling goes first; a key it takes reaches no binding.
        if (consumeVolumeKeys && Shamsi.handle(this, event)) return true;
        // Scancode bindings go before the keycode tables.
        if (RemoteKeys.handle(this, event, inFront(appScancodes, frontAppScancodes, event.getScanCode()),
                (String) holdAppScancodes.get(event.getScanCode()))) return true;
        // The Settings key, or any key configured to act as it.
        boolean settingsKey = event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS;
        // The config and resource tables are searched only when the keycode is not already
        // KEYCODE_SETTINGS.
        if (!settingsKey) for (int c : settingsScancodes)
            if (event.getScanCode() == c) { settingsKey = true; break; }
        if (!settingsKey) for (int c : settingsKeycodes)
            if (event.getKeyCode() == c) { settingsKey = true; break; }
        if (settingsKey) {
            // Down and up are both consumed, but the action runs only on an uncanceled release, so
            // a canceled press opens nothing.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                Intent i = settingsPanel
                        ? new Intent(this, QuickSettingsActivity.class)
                        : Lunar.intent(this, Settings.ACTION_SETTINGS);
                // NEW_TASK is required when starting an activity from a service; a missing or
                // blocked target only shows a toast.
                try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show(); }
            }
            return true;
        }
        // Keycode bindings come after the Settings check, so a key that counts as Settings never
        // reaches its keycode binding; inFront again prefers the front-only binding.
        if (RemoteKeys.handle(this, event, inFront(appKeys, frontAppKeys, event.getKeyCode()),
                (String) holdAppKeys.get(event.getKeyCode()))) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (homeLongPressHome) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) openHome();
                return true;
            }
            // A short Home press goes on to the stock launcher, which is then replaced by ours.
            if (!stockHome.isEmpty()) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    // Example: with a 400 ms long-press timeout, a 120 ms press posts HomeKeyTask
                    // kind 1, which opens home 250 ms later, after the stock launcher has had the
                    // press; a press held 600 ms posts nothing.
                    long span = event.getEventTime() - event.getDownTime();
                    if (span < ViewConfiguration.getLongPressTimeout())
                        handler.postDelayed(new HomeKeyTask(this, 1), 250);
                }
                // Returning false lets the system deliver Home to the stock launcher.
                return false;
            }
        }
        // All Apps is the last key handled here; every other key goes on to the system.
        if (event.getKeyCode() != KeyEvent.KEYCODE_ALL_APPS) return false;
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) openHome();
        return true;
    }

    @Override public final void onServiceConnected() {
        super.onServiceConnected();
        running = this;
        Resources res = getResources();
        settingsScancodes = res.getIntArray(R.array.settings_key_scancodes);
        UserManager um = getSystemService(UserManager.class);
        if (um.isUserUnlocked()) loadConfig(); else {
            // The config is read only once the user is unlocked.
            unlockReceiver = new ServiceReceiver(this, 0);
            registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            // Unlock may have happened before the receiver was registered.
            if (um.isUserUnlocked()) {
                // Dropping the receiver first keeps a later unlock broadcast from running
                // loadConfig a second time.
                if (unlockReceiver != null) {
                    unregisterReceiver(unlockReceiver);
                    unlockReceiver = null;
                }
                loadConfig();
            }
        }
    }

    /**
     * Applies the config to every table and flag and registers or drops receivers to match; runs
     * on connect once the user is unlocked, or from the unlock receiver.
     */
    public final void loadConfig() {
        Config c = Config.load(this);
        repairRecord = c.restoreKeyServices;
        if (repairRecord) getSharedPreferences("accessibility_helpers", MODE_PRIVATE)
                .edit().putBoolean(getClass().getName(), true).apply();
        settingsKeycodes = c.settingsKeycodes;
        settingsPanel = c.settingsKeyPanel;
        consumeVolumeKeys = c.consumeVolumeKeys;
        List bindings = c.appKeys;
        // Regular, front: and hold: bindings all come from the same list, the last two picked out
        // through RemoteKeys.prefixed.
        appKeys = RemoteKeys.parseAppKeys(bindings, new KeyLookup(0));
        appScancodes = RemoteKeys.parseAppScancodes(bindings);
        boolean passthrough = c.keyFilter;
        if (!passthrough) {
            AccessibilityServiceInfo ai = getServiceInfo();
            // Clearing this flag stops onKeyEvent from being called, leaving only the window event
            // handling.
            if (ai != null) { ai.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS; setServiceInfo(ai); }
        }
        homeLongPressHome = c.homeLongPressHome;
        frontAppKeys = RemoteKeys.parseAppKeys(RemoteKeys.prefixed(bindings, "front:"), new KeyLookup(0));
        frontAppScancodes = RemoteKeys.parseAppScancodes(RemoteKeys.prefixed(bindings, "front:"));
        boolean frontBound = !frontAppKeys.isEmpty() || !frontAppScancodes.isEmpty();
        // Cleared before refilling so a reload with a changed or empty package keeps no stale
        // class names.
        stockHome.clear();
        stockHomePackage = c.stockHomeRedirect;
        if (!stockHomePackage.isEmpty()) {
            Intent homes = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME).setPackage(stockHomePackage);
            // MATCH_DISABLED_COMPONENTS also lists disabled home activities of the stock package,
            // so they are recognized too.
            for (ResolveInfo home : getPackageManager().queryIntentActivities(homes, PackageManager.MATCH_DISABLED_COMPONENTS))
                stockHome.add(home.activityInfo.name);
        }
        String chosen = c.openOnStartChoice
                ? getSharedPreferences("launcher_settings", MODE_PRIVATE).getString("open_on_start", "") : "";
        // Example: with powerOnHome on, bootToLiveTv off and liveTvPackage "t.v", the live TV app
        // is replaced unless open_on_start is also "t.v"; open_on_start is read only when
        // openOnStartChoice is set and counts as empty otherwise, and powerOnAlways needs it
        // empty.
        boolean setup = c.powerOnHome && !c.bootToLiveTv && !c.liveTvPackage.equals(chosen);
        powerOnLiveTv = setup ? c.liveTvPackage : "";
        powerOnAlways = c.powerOnHomeAlways && !c.bootToLiveTv && chosen.isEmpty();
        if (!powerOnLiveTv.isEmpty() || powerOnAlways) {
            // Within the first three minutes of uptime the power-on window is already open.
            if (SystemClock.elapsedRealtime() < 180_000) {
                // powerOnUntil is an absolute uptime, so connecting at 40 s leaves a 140 s window;
                // after three minutes only a screen-on opens one.
                powerOnUntil = 180_000;
                if (powerOnAlways) handler.postDelayed(new HomeKeyTask(this, 0), 800);
            }
            // Registered once; a reload keeps the existing receiver.
            if (screenOnReceiver == null) {
                screenOnReceiver = new ServiceReceiver(this, 2);
                registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        } else if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
            // Closing the window here stops a redirect that was pending from the previous
            // settings.
            powerOnUntil = 0;
        }
        AccessibilityServiceInfo ai = getServiceInfo();
        if (ai != null && (!stockHome.isEmpty() || !powerOnLiveTv.isEmpty() || frontBound)) {
            // Window events are only needed when something watches them.
            ai.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            setServiceInfo(ai);
        }
        if (!stockHome.isEmpty() || !powerOnLiveTv.isEmpty()) {
            // Start the probe once per boot, early after boot.
            int boots = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            SharedPreferences prefs = getSharedPreferences("boot", MODE_PRIVATE);
            int probed = prefs.getInt("probe_boot", -1);
            if (boots >= 0 && boots != probed && SystemClock.elapsedRealtime() < 180_000) {
                prefs.edit().putInt("probe_boot", boots).apply();
                try {
                    startActivity(new Intent(this, ProbeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                } catch (android.content.ActivityNotFoundException | SecurityException ignored) {
                }
            }
        }
        armStandbyExit();
        holdAppKeys = RemoteKeys.parseAppKeys(RemoteKeys.prefixed(bindings, "hold:"), new KeyLookup(0));
        holdAppScancodes = RemoteKeys.parseAppScancodes(RemoteKeys.prefixed(bindings, "hold:"));
        // The null check keeps a repeated loadConfig from registering a second device listener.
        if (passthrough && c.gamepadPassthrough && gamepads == null) {
            gamepads = new GamepadPassthrough(this);
            gamepads.input.registerInputDeviceListener(gamepads, null);
            gamepads.update();
        }
    }

    @Override public final boolean onUnbind(Intent intent) {
        if (repairRecord && !steppingOut) getSharedPreferences("accessibility_helpers", MODE_PRIVATE)
                .edit().remove(getClass().getName()).apply();
        return super.onUnbind(intent);
    }

    // When the service should be off in standby, it disables itself at screen-off,
    // or right away if the screen is already off.
    public final void armStandbyExit() {
        // The standbyExit null check keeps a reload from registering a second screen-off receiver.
        if (standbyExit == null && Sky.offInStandby(this)) {
            standbyExit = new ServiceReceiver(this, 1);
            registerReceiver(standbyExit, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            PowerManager pm = getSystemService(PowerManager.class);
            // With the screen already off no SCREEN_OFF will arrive, so the service leaves at
            // once, as ServiceReceiver kind 1 does on that broadcast.
            if (pm != null && !pm.isInteractive()) {
                steppingOut = true;
                Context app = getApplicationContext();
                if (Sky.screenOn == null) {
                    // Registered on the application context and kept in Sky.screenOn, so it
                    // outlives this service; it is added only while Sky.screenOn is still null.
                    app.registerReceiver(Sky.screenOn = new StandbyReturnReceiver(app, 0),
                            new IntentFilter(Intent.ACTION_SCREEN_ON));
                }
                disableSelf();
            }
        }
    }

    public final void openHome() {
        // With the stock launcher as default home, our main activity is started directly.
        Intent home;
        ResolveInfo info;
        if (!stockHome.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (info = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                        PackageManager.MATCH_DEFAULT_ONLY)) != null
                && stockHomePackage.equals(info.activityInfo.packageName))
            home = new Intent(this, MainActivity.class);
        else
            home = new Intent(Intent.ACTION_MAIN).setPackage(getPackageName());
        // Limiting the implicit HOME intent to this package makes it resolve among this app's own
        // home activities; NEW_TASK is needed because the caller is a service.
        home.addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

}
