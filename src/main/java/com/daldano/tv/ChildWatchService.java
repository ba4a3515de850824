/*
 * Counts how long a watched app stays in the foreground and, once the stored limit is reached,
 * puts a quiz challenge in front of it. Window-state events and lookups of the focused window set
 * foreground through setForeground. A tick on the main looper runs every second, credits at most
 * one second per call to clock.remainder through account, stores the count as watched_ms, and
 * calls openChallenge when the limit and a 15 s gap are met. openChallenge writes the lock state
 * to the shared preferences and then shows either the ChildLock overlay or ChildChallengeActivity;
 * resume and bringForward return to the player afterwards.
 */
package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Collections;
import java.util.Set;

public final class ChildWatchService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy only by the same instance, so isConnected
     * reports whether a service is bound; volatile makes the change visible across threads.
     */
    public static volatile ChildWatchService connected;

    public static boolean isConnected() { return connected != null; }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences state;
    public PowerManager power;
    public MetricsClock clock;
    /**
     * Empty until a first window is seen; while it is empty, updateActiveWindow also tries the
     * active window root.
     */
    public String foreground = "";
    /**
     * Uptime in ms of the last openChallenge call, which keeps tries at least 15 s apart.
     */
    public long lastOpen;
    public Set<String> targets = Collections.emptySet();
    public ChildLock overlay;
    /**
     * Only fallbackChallenge sets this, and nothing here clears it, so after one fallback later
     * challenges go straight to the activity for the life of this instance.
     */
    public boolean overlayUnavailable;
    public String overlayFallbackReason = "none";
    public android.media.AudioFocusRequest overlayFocus;
    /**
     * Follows the stored choices while connected: new watched apps apply at once, and a removed
     * watched_ms (unlock, disable) also clears the time counted here, so no later save writes the
     * old time back.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
        if ("players".equals(key) || "player".equals(key)) {
            targets = Sky.read(preferences);
        } else if ("watched_ms".equals(key) && !preferences.contains(key) && clock != null) {
            // Resetting tick along with the count keeps the next account call from crediting time
            // from before the reset.
            clock.remainder = 0L;
            clock.tick = SystemClock.elapsedRealtime();
        }
    };
    public final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            // Credits the time since the last tick to the current foreground before anything reads
            // the count.
            account(now);
            if (state != null && state.getBoolean("enabled", false)
                    && power.isInteractive()) {
                saveProgress();
                if (!ChildLock.locked(ChildWatchService.this)) {
                    // When the known foreground is not watched, the focused window is looked up
                    // again, so a watched app that gained focus without an event is still found.
                    if (!targets.contains(foreground) && !updateActiveWindow()) account(now);
                    if (targets.contains(foreground)) {
                        // The limit is Shamsi.minutes of the stored minutes setting (default 10),
                        // converted to ms; the challenge opens once the count reaches it and 15 s
                        // have passed since the last try.
                        long interval = Shamsi.minutes(
                                state.getInt("minutes", 10))
                                * 60_000L;
                        if (clock.remainder >= interval
                                && now - lastOpen >= 15_000L) {
                            openChallenge(now);
                        }
                    }
                }
            }
            // Reschedules every second whatever the state, so the loop only stops through
            // removeCallbacks in onDestroy.
            handler.postDelayed(this, 1_000L);
        }
    };

    @Override public void onServiceConnected() {
        connected = this;
        state = ChildLock.state(this);
        power = getSystemService(PowerManager.class);
        targets = Sky.read(state);
        clock = new MetricsClock();
        clock.tick = SystemClock.elapsedRealtime();
        // Restores the stored count so watched time carries over a reconnect; a negative stored
        // value starts at 0.
        clock.remainder = Math.max(0, state.getLong("watched_ms", 0));
        if (state.getBoolean("enabled", false)) updateActiveWindow();
        state.registerOnSharedPreferenceChangeListener(changes);
        // Removing first keeps a repeated connect from running two tick loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
        if (state == null || !state.getBoolean("enabled", false)
                || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) return;
        // While unlocked, window events from the challenge activity itself are ignored, so it
        // never replaces the player as foreground; once locked, every window counts.
        if (ChildLock.locked(this) || event.getClassName() == null || !ChildChallengeActivity.class
                .getName().contentEquals(event.getClassName())) {
            setForeground(event.getPackageName().toString());
        }
    }

    public final void openChallenge(long now) {
        // Set before the overlay check, so an overlay already on screen still delays the next try
        // by 15 s.
        lastOpen = now;
        if (overlay != null) return;
        // Engages the lock before either path shows it: the mode picks the question kind (mixed
        // alternates by round, as the preview does), the grade the level, and the watched app is
        // kept for the resume. A failed commit opens nothing; the next try is 15 s later.
        int mode = state.getInt("mode", 2);
        // Mode 1 always asks words, mode 2 asks words on odd rounds (round 3 words, round 4 math),
        // and any other value asks math.
        if (!state.edit().putInt("stage", 1)
                .putBoolean("question_words", mode == 1
                        || mode == 2 && state.getInt("question_round", 0) % 2 == 1)
                .putInt("question_level", Lunar.read(state))
                .putString("resume_player", foreground).commit()) return;
        android.app.admin.DevicePolicyManager policy =
                getSystemService(android.app.admin.DevicePolicyManager.class);
        boolean owner = policy != null && policy.isDeviceOwnerApp(getPackageName());
        // The overlay is tried only if it was verified before, the app is not device owner, no
        // fallback has happened, and stage still reads 1 after the commit; otherwise the activity
        // below starts.
        if (state.getBoolean("overlay_verified", false) && !owner
                && !overlayUnavailable && state.getInt("stage", 0) == 1) try {
            AudioManager audio = getSystemService(AudioManager.class);
            overlayFocus = new android.media.AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(change -> {
                        // Any negative focus change means focus was lost, and an overlay still on
                        // screen gives way to the activity.
                        if (change < 0) {
                            if (overlay != null) fallbackChallenge("audio_focus_loss:" + change);
                        }
                    }, handler).build();
            int granted = audio.requestAudioFocus(overlayFocus);
            // A refused focus request skips the overlay entirely.
            if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                fallbackChallenge("audio_focus_denied");
                return;
            }
            // A full down and up pair of MEDIA_PAUSE pauses the player, and bringForward later
            // sends the matching MEDIA_PLAY.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PAUSE));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PAUSE));
            // ChildLock's callback hands over to the activity, logged as rest_or_parent_entry.
            overlay = new ChildLock(this, () -> fallbackChallenge("rest_or_parent_entry"));
            overlay.showIfLocked();
            return;
        } catch (WindowManager.BadTokenException | SecurityException
                | IllegalStateException error) {
            // Window and permission errors on the overlay path are logged and routed to the
            // activity instead.
            Log.w("DaldaNoChildLock", "Overlay unavailable; using activity", error);
            fallbackChallenge("window_error:" + error.getClass().getSimpleName());
            return;
        }
        // NEW_TASK is needed to start an activity from a service context.
        startActivity(new Intent(this, ChildChallengeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public final void fallbackChallenge(String reason) {
        overlayFallbackReason = reason; Log.i("DaldaNoChildLock", "Overlay fallback: " + reason);
        overlayUnavailable = true;
        if (overlay != null) { overlay.dismiss(); overlay = null; }
        startActivity(new Intent(this, ChildChallengeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The activity starts first; releaseOverlay, which gives up the audio focus, runs 500 ms
        // later on the handler.
        handler.postDelayed(this::releaseOverlay, 500);
    }

    @Override public final void onInterrupt() { }

    @Override public final void onDestroy() {
        if (connected == this) connected = null;
        // Listening and timing stop before the final save, which stores the count held in memory.
        if (state != null) state.unregisterOnSharedPreferenceChangeListener(changes);
        releaseOverlay();
        handler.removeCallbacks(tick);
        saveProgress();
        super.onDestroy();
    }

    @Override
    public final void dump(java.io.FileDescriptor fd, java.io.PrintWriter writer, String[] args) {
        if (state == null) { writer.println("ChildWatch: not connected"); return; }
        // Prints one status line for dumpsys, with the inputs that account and tick test, the
        // count, the limit and the overlay state.
        writer.println("ChildWatch enabled=" + state.getBoolean("enabled", false)
                + " interactive=" + power.isInteractive()
                + " foreground=" + foreground + " managed=" + targets.contains(foreground)
                + " targets=" + targets.size()
                + " watched_ms=" + clock.remainder + " interval_ms="
                + (Shamsi.minutes(state.getInt("minutes", 10))
                * 60_000L) + " stage=" + state.getInt("stage", 0)
                + " overlay=" + (overlay != null)
                + " overlay_fallback=" + overlayUnavailable
                + " fallback_reason=" + overlayFallbackReason);
    }

    public final void account(long now) {
        if (clock == null) return;
        // All four conditions must hold for time to count.
        boolean counting = state.getBoolean("enabled", false)
                && power.isInteractive() && targets.contains(foreground)
                && !ChildLock.locked(this);
        // Each call adds the elapsed time clamped to 0–1000 ms: a tick at 10 000 and now at 12 500
        // adds only 1000, so a stalled loop never adds a large jump.
        if (counting) clock.remainder += Math.min(1_000, Math.max(0, now - clock.tick));
        // tick moves forward even when not counting, so paused stretches are never credited later.
        clock.tick = now;
    }

    public final void setForeground(String packageName) {
        if (foreground.equals(packageName)) return;
        long now = SystemClock.elapsedRealtime();
        // The time so far belongs to the old foreground, so it is credited before the switch and
        // saved when a watched app is left.
        account(now);
        if (targets.contains(foreground)) saveProgress();
        foreground = packageName;
    }

    public final boolean updateActiveWindow() {
        // Takes the package of the first focused window with a root; the finally blocks recycle
        // each window and node on every path, including continue and return.
        for (AccessibilityWindowInfo window : getWindows()) try {
            if (!window.isFocused()) continue;
            AccessibilityNodeInfo source = window.getRoot();
            if (source == null) continue;
            try {
                CharSequence packageName = source.getPackageName();
                if (packageName == null) continue;
                setForeground(packageName.toString());
                return true;
            } finally { source.recycle(); }
        } finally { window.recycle(); }
        // The active window root is asked only when no foreground is known yet, and only if its
        // refresh succeeds.
        if (foreground.isEmpty()) {
            AccessibilityNodeInfo active = getRootInActiveWindow();
            if (active != null) try {
                if (active.refresh() && active.getPackageName() != null) {
                    setForeground(active.getPackageName().toString());
                    return true;
                }
            } finally { active.recycle(); }
        }
        // false means no package could be read.
        return false;
    }

    /**
     * After the challenge activity closes: the player's task comes back to the front, and timing
     * restarts from zero with the player as the foreground.
     */
    public final void resume(String player) {
        PackageManager packages = getPackageManager();
        // Prefers the TV launcher entry and falls back to the regular launch intent; an app with
        // neither is not started.
        Intent intent = packages.getLeanbackLaunchIntentForPackage(player);
        if (intent == null) intent = packages.getLaunchIntentForPackage(player);
        if (intent != null) try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException error) {
            Log.w("DaldaNoChildLock", "Player could not be resumed", error);
        }
        new MainActivityDeferredActions.ResumeForeground(this, player).run();
    }

    /**
     * After an overlay unlock: as resume, and playback, paused by the overlay's MEDIA_PAUSE, gets
     * the matching MEDIA_PLAY press.
     */
    public final void bringForward(String player) {
        resume(player);
        AudioManager audio = getSystemService(AudioManager.class);
        // Without an audio service only the resume happens.
        if (audio == null) return;
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
    }

    public final void releaseOverlay() {
        // Each part checks for null, so a second call after a release does nothing.
        if (overlay != null) { overlay.dismiss(); overlay = null; }
        if (overlayFocus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(overlayFocus);
            overlayFocus = null;
        }
    }

    public final void saveProgress() {
        if (state != null && state.getBoolean("enabled", false)
                && !ChildLock.locked(this)) {
            state.edit().putLong("watched_ms", clock.remainder).apply();
        }
    }
}
