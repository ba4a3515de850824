/*
 * Keeps a child lock whose stage lives in device-protected preferences: 0 is unlocked, 1 shows a
 * question and 2 is a timed rest. showIfLocked opens a non-cancelable dialog while the stage is
 * nonzero and calls render, which draws either the question or the rest countdown and re-posts
 * itself through the main-thread handler while resting. A correct answer calls unlock, which
 * clears the lock keys and may resume a saved player, while a third or later wrong answer moves to
 * stage 2. When built with a service and an overlay runnable, stage 2 is handed to that runnable
 * instead of the dialog.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Random;

/** Child lock shown as a question dialog, or handed to an overlay fallback while resting. */
public final class ChildLock {

    public final SharedPreferences state;
    public final ContextWrapper home;
    public final ChildLockPolicy policy;
    public final Runnable overlayFallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so the removeCallbacks in dismiss cancels every pending
     * re-render that render queued.
     */
    public final Runnable refresh = this::render;
    public ChildQuizDialog dialog;
    public TextView countdown;
    /**
     * Rest deadline on the elapsed-realtime clock, used when the boot count cannot be read; -1
     * means none has been set in this process.
     */
    public long unknownBootEnd = -1L;

    /**
     * Any nonzero stage counts as locked, and a missing key reads as 0.
     */
    public static boolean locked(Context context) {
        return state(context).getInt("stage", 0) != 0;
    }

    public static SharedPreferences state(Context context) {
        // Device-protected storage keeps the lock readable before the user
        // unlocks the device.
        SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("child_lock", Context.MODE_PRIVATE);
        // The flag is removed whatever its value, so the reset below happens once per stored flag
        // and also zeroes the count kept under watched_ms.
        if (preferences.contains("test_interval_30_seconds")) {
            SharedPreferences.Editor update = preferences.edit()
                    .remove("test_interval_30_seconds");
            if (preferences.getBoolean("test_interval_30_seconds", false)) {
                // Drop the short test interval and return to the default one.
                update.putInt("minutes", 10);
                update.putLong("watched_ms", 0L);
            }
            update.apply();
        }
        return preferences;
    }

    /**
     * Activity form: no overlay, and a ChildLockPolicy is created that showIfLocked and unlock
     * apply.
     */
    public ChildLock(Activity home) {
        this.home = home;
        this.overlayFallback = null;
        state = state(home);
        policy = new ChildLockPolicy(home, state);
    }

    /**
     * Service form: overlayFallback is set and there is no policy, so render hands stage 2 to the
     * overlay and unlock casts home back to ChildWatchService.
     */
    public ChildLock(ChildWatchService home, Runnable overlay) {
        this.home = home;
        this.overlayFallback = overlay;
        state = state(home);
        policy = null;
    }

    /**
     * Cancels queued refreshes before dropping the dialog, and clears countdown so a later rest
     * rebuilds its view; calling it again is harmless because dialog is null-checked.
     */
    public final void dismiss() {
        handler.removeCallbacks(refresh);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        countdown = null;
    }

    public final void render() {
        Context context = home;
        Runnable overlay = overlayFallback;
        SharedPreferences p = state;
        // The overlay check comes before the dialog check, so a service instance hands off to the
        // overlay even when no dialog is open.
        if (overlay != null && p.getInt("stage", 0) == 2) {
            dismiss();
            overlay.run();
            return;
        }
        // With no dialog there is nothing to draw; showIfLocked creates one and then calls render.
        if (dialog == null) return;
        int stage = p.getInt("stage", 0);
        if (stage == 0) {
            dismiss();
            return;
        }
        long remaining = 0L;
        if (stage == 2) {
            long now = SystemClock.elapsedRealtime();
            long currentWallClock = System.currentTimeMillis();
            // BOOT_COUNT reads as -1 when unavailable. The stored deadline is on the
            // elapsed-realtime clock, which restarts at boot, so it is reused only while the boot
            // count matches rest_boot.
            int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            long restRemaining = p.getLong("rest_remaining", 300000L);
            long end = p.getLong("rest_elapsed_end", -1L);
            if (boot < 0 && unknownBootEnd >= 0L) {
                // Without a boot count, keep the deadline set in this process
                // instead of starting the rest again on every refresh.
                end = unknownBootEnd;
            } else if (boot < 0 || boot != p.getInt("rest_boot", -1) || end < 0L) {
                // Starts or restarts the rest from the stored remainder, e.g. after a reboot with
                // rest_remaining 240000 the new end is now plus 240000 ms unless until is nearer.
                long until = p.getLong("until", 0L);
                // A stored wall-clock deadline may only shorten the remaining rest.
                if (until >= 1735689600000L
                        && currentWallClock >= 1735689600000L) {
                    // Both values must reach the fixed threshold, so an until of 0 is ignored;
                    // e.g. restRemaining 300000 with until 120000 ms ahead gives 120000, and a
                    // past until gives 0.
                    restRemaining = Math.min(restRemaining, Math.max(0L, until - currentWallClock));
                }
                end = now + restRemaining;
                // Only when the boot count is missing is the deadline also kept in memory, where
                // the first branch above picks it up on the next refresh.
                if (boot < 0) {
                    unknownBootEnd = end;
                }
                // commit is synchronous, so the new deadline is on disk before the countdown is
                // drawn.
                p.edit()
                        .putInt("rest_boot", boot)
                        .putLong("rest_elapsed_end", end)
                        .putLong("rest_remaining", restRemaining)
                        .commit();
            }
            // Clamped at zero so an overdue deadline ends the rest at once.
            remaining = Math.max(0L, end - now);
            // Writes about every ten seconds: with restRemaining 300000 the first write happens at
            // remaining 290000, which the next render reads back as its new baseline.
            if (restRemaining - remaining >= 10000L) {
                // Persist the remainder so a restart resumes from it.
                p.edit().putLong("rest_remaining", remaining).commit();
            }
        }
        // Reached for stage 1, or for stage 2 once its rest has run out.
        if (stage != 2 || remaining <= 0L) {
            if (stage == 2
                    && !p.edit().putInt("stage", 1).commit()) {
                // If stage 1 cannot be saved, retry in a second rather than show a question that
                // the stored stage does not match.
                handler.postDelayed(refresh, 1000L);
                return;
            }
            countdown = null;
            dialog.getWindow().setTitle("DaldaNo Child Lock: question");
            long seed = p.getLong("question_seed", 0L);
            // The seed is saved before use so re-renders keep the same question.
            if (!p.contains("question_seed")) {
                seed = new Random().nextLong();
                if (!p.edit().putLong("question_seed", seed).commit()) {
                    // Prefer a clean re-render to presenting an unsaved shuffle.
                    handler.postDelayed(refresh, 1000L);
                    return;
                }
            }
            boolean words = p.getBoolean("question_words", false);
            int level = p.getInt("question_level", 1);
            String snapshot = p.getString("question_snapshot", "");
            ChildQuestions.Question q = null;
            // Snapshot layout is prompt, correct index, then four options; a snapshot with fewer
            // than six entries throws and is discarded.
            if (!snapshot.isEmpty()) {
                try {
                    org.json.JSONArray array = new org.json.JSONArray(snapshot);
                    java.util.ArrayList<String> options = new java.util.ArrayList<>();
                    for (int i = 0; i < 4; i++) options.add(array.getString(i + 2));
                    int correctIndex = array.getInt(1);
                    // An out-of-range index leaves q null, so a new question is chosen instead.
                    if (correctIndex >= 0 && correctIndex < options.size()) {
                        q = new ChildQuestions.Question(array.getString(0), options, correctIndex);
                    }
                } catch (org.json.JSONException ignored) {
                    // A damaged snapshot falls back to a new question.
                }
            }
            ChildQuestionBank.Selection selection = null;
            if (q == null) {
                // The bank selection uses the seed and the wrong count; when it returns null,
                // Lunar.create builds the question from the same inputs.
                selection = ChildQuestionBank.select(context, p, words, level,
                        seed, p.getInt("wrong", 0), false);
                q = selection == null
                        ? Lunar.create(words, level, seed, p.getInt("wrong", 0))
                        : selection.question();
                // Save the question with its option order so it survives a restart.
                org.json.JSONArray array = new org.json.JSONArray()
                        .put(q.prompt()).put(q.correct());
                for (String option : q.options()) array.put(option);
                SharedPreferences.Editor snapshotEdit = p.edit().putString(
                        "question_snapshot",
                        array.toString());
                // question_id and version are written only for bank questions and removed
                // otherwise, so they never refer to an older question.
                if (selection != null) {
                    snapshotEdit.putString("question_id", selection.id())
                            .putString("question_bank_version", selection.version());
                    String deck = selection.deckKey();
                    if (!deck.isEmpty()) {
                        // Save the deck position so the walk through the pool
                        // resumes where it stopped.
                        snapshotEdit.putLong(deck + ".seed", selection.seed())
                                .putInt(deck + ".cursor", selection.nextCursor())
                                .putString(deck + ".last", selection.id());
                    }
                } else {
                    snapshotEdit.remove("question_id")
                            .remove("question_bank_version");
                }
                // A failed commit discards the question, and the check below retries in a second.
                if (!snapshotEdit.commit()) {
                    q = null;
                }
            }
            if (q == null) {
                handler.postDelayed(refresh, 1000L);
                return;
            }
            // A fresh view is built on each render and replaces whatever the dialog showed.
            ChildQuizView view = new ChildQuizView(context);
            dialog.setContentView(view);
            view.context(level, p.getInt("wrong", 0), words);
            ChildQuestions.Question answerKey = q;
            view.question(answerKey, answer -> {
                boolean ok = answer == answerKey.correct();
                // Answers are ignored once the stage has left 1, e.g. a second tap after the
                // switch to rest.
                if (p.getInt("stage", 0) != 1) return;
                if (ok) unlock(true);
                else {
                    // Each wrong answer also drops the snapshot, so the next render draws a new
                    // question.
                    int wrong = p.getInt("wrong", 0) + 1;
                    SharedPreferences.Editor next = p.edit()
                            .putInt("wrong", wrong)
                            .remove("question_snapshot");
                    if (wrong >= 3) {
                        // From the third wrong answer on, rest five minutes for
                        // each wrong answer beyond the second, at most twenty.
                        long originalRemaining = Math.min(4L, wrong - 2L) * 300000L;
                        long currentWallClock = System.currentTimeMillis();
                        // The deadline is stored on both clocks: until on the wall clock, 0 when
                        // below the threshold, and rest_elapsed_end on elapsed realtime, mirrored
                        // in unknownBootEnd for the case with no boot count.
                        unknownBootEnd = SystemClock.elapsedRealtime() + originalRemaining;
                        int boot = Settings.Global.getInt(
                                context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                        next.putInt("stage", 2)
                                .putLong("until", currentWallClock >= 1735689600000L
                                        ? currentWallClock + originalRemaining : 0L)
                                .putInt("rest_boot", boot)
                                .putLong("rest_elapsed_end", unknownBootEnd)
                                .putLong("rest_remaining", originalRemaining);
                    }
                    // render then reads the new stage: 2 draws the countdown or hands off to the
                    // overlay, 1 draws the next question.
                    if (next.commit()) render();
                }
            }, p.contains("pin_hash") && p.contains("pin_salt")
                    ? overlay != null ? () -> {
                dismiss();
                overlay.run();
            } : () -> Shamsi.ask((Activity) context, p, false, () -> unlock(false),
                    () -> {
                    }) : null);
            return;
        }
        // The rest view is built once per rest and kept in countdown; later refreshes only update
        // its text.
        if (countdown == null) {
            dialog.getWindow().setTitle("DaldaNo Child Lock: rest");
            ChildQuizView view = new ChildQuizView(context);
            view.line.setText(R.string.child_lock_rest_line);
            TextView text = view.text("", 31);
            view.card.addView(text);
            view.parentButton(p.contains("pin_hash") && p.contains("pin_salt")
                    ? overlay != null ? () -> {
                dismiss();
                overlay.run();
            } : () -> Shamsi.ask((Activity) context, p, false, () -> unlock(false), () -> {
            }) : null);
            countdown = text;
            dialog.setContentView(view);
        }
        // Rounds up to whole seconds: remaining 1500 shows 2 and remaining 1 shows 1.
        countdown.setText(context.getString(R.string.child_lock_rest, (remaining + 999L) / 1000L));
        // Waits at most a second; the last tick waits exactly the remainder, so the next render
        // finds zero and moves to stage 1.
        handler.postDelayed(refresh, Math.min(remaining, 1000L));
    }

    /**
     * The policy is applied for both states before the early return for an unlocked stage.
     */
    public final boolean showIfLocked() {
        boolean locked = state.getInt("stage", 0)
                != 0;
        if (policy != null) policy.apply(locked);
        if (!locked) return false;
        // Only one dialog is created; later calls while locked return true without re-rendering.
        if (dialog == null) {
            dialog = new ChildQuizDialog(home);
            // A service has no activity window, so its dialog uses the accessibility overlay
            // window type.
            if (overlayFallback != null) dialog.getWindow()
                    .setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
            dialog.setCancelable(false);
            dialog.show();
            // Window settings are set after show(); the width is 62% of the screen, e.g. 1920 px
            // gives 1190 px.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout((home.getResources().getDisplayMetrics().widthPixels
                    * 62) / 100,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setDimAmount(0.35F);
            render();
        }
        return true;
    }

    /**
     * In the activity forms resume decides whether the saved player is resumed; in the service
     * form the player is brought forward whatever resume is.
     */
    public final void unlock(boolean resume) {
        SharedPreferences p = state;
        // Read before the commit below removes it.
        String player = p.getString("resume_player", "");
        // A single commit clears every lock key and increments question_round; if it fails,
        // nothing else runs and the lock stays.
        if (!p.edit().remove("stage").remove("wrong")
                .remove("until").remove("question_seed")
                .remove("question_words").remove("question_level")
                .remove("question_snapshot")
                .remove("question_id")
                .remove("question_bank_version")
                .remove("resume_player")
                .remove("watched_ms")
                .putInt("question_round",
                        p.getInt("question_round", 0) + 1)
                .remove("rest_boot")
                .remove("rest_elapsed_end")
                .remove("rest_remaining").commit()) return;
        if (policy != null) policy.apply(false);
        dismiss();
        if (overlayFallback != null) {
            ((ChildWatchService) home).releaseOverlay();
            // Uses the static connected instance and posts the player switch to that service's
            // handler.
            ChildWatchService service = ChildWatchService.connected;
            if (service != null && !player.isEmpty()) {
                service.handler.post(() -> service.bringForward(player));
            }
            return;
        }
        // On a resume the player name is handed to the challenge activity before it finishes.
        if (home instanceof ChildChallengeActivity) {
            ChildChallengeActivity activity = (ChildChallengeActivity) home;
            if (resume) activity.resumePlayer = player;
            // Without a resume, go back to the home screen.
            if (!resume) {
                home.startActivity(new android.content.Intent(home, MainActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            activity.finish();
            return;
        }
        if (!resume || player.isEmpty()) return;
        PackageManager packages = home.getPackageManager();
        // The leanback launch intent is preferred, with the ordinary launcher intent as the
        // fallback.
        Intent intent = packages.getLeanbackLaunchIntentForPackage(player);
        if (intent == null) intent = packages.getLaunchIntentForPackage(player);
        if (intent != null) {
            try {
                home.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Resuming the player is optional.
            }
        }
    }
}
