/*
 * Small Runnable classes for work that callers post or run later. Each one stores its targets in
 * final fields at construction and does one step in run(). Several check state again when they run
 * (activity finishing or destroyed, view focus, which service is connected) because it may have
 * changed since the task was created. ClearAerialCache reports back through runOnUiThread, so it
 * can run on a worker thread, while the others touch views directly.
 */
package com.daldano.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daldano.tv.pond.FishingSession;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

final class MainActivityDeferredActions {
    private MainActivityDeferredActions() {}

    /** Removes the pond and brings back the regular backdrop for the given config. */
    static final class TakePondDown implements Runnable {
        private final MainActivity activity;
        private final Config config;

        TakePondDown(MainActivity activity, Config config) {
            this.activity = activity; this.config = config;
        }

        @Override
        public void run() {
            MainActivity a = activity;
            // Does nothing if the pond is already gone or the activity is ending, so a second run
            // is harmless.
            if (a.pond == null || a.isDestroyed() || a.isFinishing()) return;
            // The pond is paused before it leaves the view tree and the reference is dropped.
            a.pond.onPause();
            a.root.removeView(a.pond);
            a.pond = null;
            ViewGroup top = a.findViewById(R.id.topButtons);
            // The pond's extra top-row buttons are removed and the list is cleared, so a later
            // pond starts with none.
            for (View b : a.pondButtons) top.removeView(b);
            a.pondButtons.clear();
            a.restartIdleScreensaver();
            // cinematicArt is a percentage turned into an alpha; 75 becomes 0.75f. The glow
            // settings are restored from the same config.
            a.heroArtAlpha = config.cinematicArt / 100f;
            a.ambientGlow = config.ambientGlow;
            a.appGlow = config.appGlow;
            a.ambient.setVisibility(a.ambientGlow ? View.VISIBLE : View.GONE);
            a.sky.setVisibility(View.VISIBLE);
            // The sky is redrawn only when its intensity is non-zero.
            if (a.sky.intensity != 0 && a.sky.getVisibility() == View.VISIBLE) a.sky.render(false);
            a.setUpWallpapers(config);
            // If the screen is resumed, the wallpaper player and remote wallpaper restart here.
            // Otherwise they are left stopped.
            if (a.headerResumed) { // still in front: the wallpapers play again
                a.wallpaperPlayer.active = true;
                a.wallpaperPlayer.update();
                a.remoteWallpaper.start();
            }
            Toast.makeText(a, R.string.pond_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    static final class OpenLibraryApp implements Runnable {
        private final AppLibraryDialog dialog;
        private final ResolveInfo info;

        OpenLibraryApp(AppLibraryDialog dialog, ResolveInfo info) {
            this.dialog = dialog; this.info = info;
        }

        @Override
        public void run() {
            dialog.open(info);
        }
    }

    /** Moves the library's highlight frame onto the focused view. */
    static final class MoveHighlight implements Runnable {
        private final AppLibraryDialog dialog;
        private final View view;

        MoveHighlight(AppLibraryDialog dialog, View view) {
            this.dialog = dialog; this.view = view;
        }

        @Override
        public void run() {
            // Focus may have moved on since this was posted, and then the frame stays where it is.
            if (!view.hasFocus()) return;
            AppLibraryDialog d = dialog;
            if (d.catalog == null || d.highlight == null || view.getParent() == null) return;
            // The view's bounds are mapped into the shelf's coordinates, so the frame lines up
            // even when the view is nested deeper.
            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            d.shelf.offsetDescendantRectToMyCoords(view, rect);
            ViewGroup.LayoutParams params = d.highlight.getLayoutParams();
            // The frame is 12dp larger than the view, 6dp on each side, which is why both
            // translations subtract dp(6). Example: a 200 px wide view at left 300 with dp(6) = 9
            // gives a 218 px frame and x = 291 + scrollOffset.
            params.width = d.dp(12) + rect.width();
            params.height = d.dp(12) + rect.height();
            d.highlight.setLayoutParams(params);
            d.highlight.setTranslationY(rect.top - d.dp(6));
            float x = rect.left - d.dp(6) + d.scrollOffset;
            // Glide only once the frame is already visible; otherwise jump.
            if (d.highlightShown && d.animations) {
                // The spring target includes scrollOffset. The jump path below sets the
                // translation without it.
                d.spring.animateToFinalPosition(x);
            } else {
                // The running glide is cancelled first, so it cannot overwrite the jump.
                d.spring.cancel();
                d.highlight.setTranslationX(x - d.scrollOffset);
            }
            // Once shown, later moves glide, as long as animations are on.
            d.highlightShown = true;
            d.highlight.setAlpha(1f);
        }
    }

    static final class ShowPinKeyboard implements Runnable {
        private final ChildPinDialog dialog;
        private final EditText field;

        ShowPinKeyboard(ChildPinDialog dialog, EditText field) {
            this.dialog = dialog; this.field = field;
        }

        @Override
        public void run() {
            dialog.showKeyboard(field);
        }
    }

    /** Restarts the clock and records the foreground package while the
     *  service is still the connected one and not locked. */
    static final class ResumeForeground implements Runnable {
        private final ChildWatchService service;
        private final String pkg;

        ResumeForeground(ChildWatchService service, String pkg) {
            this.service = service; this.pkg = pkg;
        }

        @Override
        public void run() {
            // Runs only if this service is still the static connected instance and the child lock
            // is off. Otherwise the task does nothing.
            if (service == ChildWatchService.connected && !ChildLock.locked(service)) {
                MetricsClock clock = service.clock;
                long now = SystemClock.elapsedRealtime();
                // The clock's tick is set to now and its remainder is cleared, so timing restarts
                // from this moment before the foreground package is set.
                clock.remainder = 0L;
                clock.tick = now;
                service.setForeground(pkg);
            }
        }
    }

    /** Deletes the cached screensaver files and reports the result on the UI thread. */
    static final class ClearAerialCache implements Runnable {
        private final LauncherSettingsActivity activity;
        private final View view;

        ClearAerialCache(LauncherSettingsActivity activity, View view) {
            this.activity = activity; this.view = view;
        }

        @Override
        public void run() {
            boolean cleared = true;
            try {
                File dir = new File(activity.getFilesDir(), "aerial-cache");
                // Listing and deleting both happen under AerialCache.LOCK.
                synchronized (AerialCache.LOCK) {
                    // listFiles returns null when the directory is missing or unreadable, and that
                    // case still reports cleared as true.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (!file.delete()) {
                                // The first file that fails to delete stops the loop, so any later
                                // files stay in place and false is reported.
                                throw new IOException("Cannot clear screensaver cache");
                            }
                        }
                    }
                }
            } catch (IOException e) {
                cleared = false;
            }
            // A final copy is needed for the lambda capture.
            final boolean done = cleared;
            activity.runOnUiThread(() -> activity.onScreensaverCacheCleared(view, done));
        }
    }

    static final class FadeInHeroArt implements Runnable {
        private final MainActivity activity;
        private final Bitmap bitmap;

        FadeInHeroArt(MainActivity activity, Bitmap bitmap) {
            this.activity = activity; this.bitmap = bitmap;
        }

        @Override
        public void run() {
            activity.heroArt.setImageBitmap(bitmap);
            // The art fades to the configured heroArtAlpha rather than to full opacity, over 420
            // ms.
            activity.heroArt.animate().alpha(activity.heroArtAlpha).setDuration(420L).start();
        }
    }

    /** Focuses the given view, then opens the inputs picker. */
    static final class LandInReef implements Runnable {
        private final MainActivity activity;
        private final View view;

        LandInReef(MainActivity activity, View view) {
            this.activity = activity; this.view = view;
        }

        @Override
        public void run() {
            MainActivity a = activity;
            // Skipped if the activity is finishing or destroyed, so no focus is taken and no
            // picker opens on a closing screen.
            if (a.isFinishing() || a.isDestroyed()) return;
            view.requestFocus();
            a.showInputs();
        }
    }

    /** Asks the TV's source provider to switch to a source. */
    static final class GotoSource implements Runnable {
        private final MainActivity activity;
        private final CoocaaSources.Source source;

        GotoSource(MainActivity activity, CoocaaSources.Source source) {
            this.activity = activity; this.source = source;
        }

        @Override
        public void run() {
            Bundle args = new Bundle();
            // The provider call passes the source's name and index in the Bundle.
            args.putString("name", source.name);
            args.putInt("index", source.index);
            try {
                Bundle result = activity.getContentResolver()
                        .call(CoocaaSources.METHOD, "METHOD_GOTO_SOURCE", null, args);
                // Success needs a non-null result with "ret" true. A null result, a false value or
                // a RuntimeException all lead to the toast.
                if (result != null && result.getBoolean("ret")) {
                    return;
                }
            } catch (RuntimeException e) {
                // provider missing or refusing: fall through to the toast
            }
            Toast.makeText(activity, R.string.not_available, Toast.LENGTH_SHORT).show();
        }
    }

    static final class RemovePetals implements Runnable {
        private final MainActivity activity;
        private final PetalShowerView petals;

        RemovePetals(MainActivity activity, PetalShowerView petals) {
            this.activity = activity; this.petals = petals;
        }

        @Override
        public void run() {
            activity.root.removeView(petals);
        }
    }

    /** Starts the intent in a new task and closes the quick settings either way. */
    static final class LaunchFromQuickSettings implements Runnable {
        private final QuickSettingsActivity activity;
        private final Intent intent;

        LaunchFromQuickSettings(QuickSettingsActivity activity, Intent intent) {
            this.activity = activity; this.intent = intent;
        }

        @Override
        public void run() {
            try {
                // FLAG_ACTIVITY_NEW_TASK is added to the passed intent itself.
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(activity, R.string.not_available, Toast.LENGTH_SHORT).show();
            }
            // Finishes whether the start worked or fell into the toast.
            activity.finish();
        }
    }

    static final class ShowCaption implements Runnable {
        private final WallpaperPlayer player;
        private final String text;

        ShowCaption(WallpaperPlayer player, String text) {
            this.player = player; this.text = text;
        }

        @Override
        public void run() {
            TextView caption = player.caption;
            caption.setText(text);
            // The caption fades to full opacity over 350 ms after its text is set.
            caption.animate().alpha(1f).setDuration(350L).start();
        }
    }

    /** Hands a catch to its consumer. */
    static final class DeliverCatch implements Runnable {
        private final Consumer<FishingSession.Catch> consumer;
        private final FishingSession.Catch fishCatch;

        DeliverCatch(Consumer<FishingSession.Catch> consumer, FishingSession.Catch fishCatch) {
            this.consumer = consumer; this.fishCatch = fishCatch;
        }

        @Override
        public void run() {
            consumer.accept(fishCatch);
        }
    }

}
