package com.daldano.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;
import java.net.HttpURLConnection;
import java.time.LocalDate;

/** The launcher's home activity: the app grid with its header and backdrop. */
public class MainActivity extends Activity implements AppAdapter.TileListener {
    // Last focused tile, kept across activity recreation so the cursor lands back where it was.
    public static int lastFocused;
    public static String lastFocusedKey;
    public static LocalDate lastPetalShower; // date of the last petal shower, so it plays once per day
    public AppAdapter adapter;
    public View ambient;
    public boolean animations;
    public AppLibraryDialog appLibrary; // full installed-apps library
    public boolean bootToLiveTv;
    public Dialog cardPrompt;
    public ChildLock childLock;
    public DiyaDrawable diya; // festive decoration
    public boolean festive;
    public RecyclerView grid;
    public boolean headerResumed; // signalReceiver is registered (onResume…onPause)
    public View hero;
    public ImageView heroArt;
    public InputSignalDrawable inputSignal;
    public boolean libraryFocusPending;
    public boolean libraryFromTopBar;
    public boolean libraryFromVpnPill;
    public String liveTvPkg;
    public boolean openOnStartChoice;
    public PopupWindow openPopup; // top-bar dropdowns
    public int packageSequence;
    public boolean pillsShown;
    public PondSurface pond;
    public boolean procStatDead;
    public boolean promptsPaused;
    public boolean reducedMotion;
    public RemoteWallpaper remoteWallpaper;
    public FrameLayout root;
    public boolean screensaverOpening;
    public long settingsRevision;
    public boolean showStats;
    public SkyView sky;
    public boolean started;
    public TextView stats;
    public volatile Handler statsBg; // handler on statsThread; cleared together with it
    public HandlerThread statsThread;
    public boolean stopped;
    public boolean tilesReady;
    public WallpaperPlayer wallpaperPlayer;
    public int desktopRevision = -1; // last observed desktop revision from Lunar
    public final ScreensaverIdle screensaverIdle = new ScreensaverIdle();
    // Bound once and reused so re-arming the idle timer allocates nothing.
    public final Runnable showIdleScreensaver = this::showIdleScreensaver;
    public Festival festival = Festival.NONE;
    public final TileRefresh tileRefresh;
    public final Handler handler;
    public final ConnectivityManager.NetworkCallback networkCallback;
    public final TvInputManager.TvInputCallback inputCallback;
    public final ConnectivityManager.NetworkCallback vpnCallback;
    public final BroadcastReceiver packageReceiver;
    public final IntentFilter timeFilter;
    public final BroadcastReceiver timeReceiver;
    public final Runnable minuteTick;
    public long cpuTotalPrev;
    public long idlePrev;
    public final Runnable clockCheck;
    public final BroadcastReceiver signalReceiver;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(packageReceiver);
        if (pond != null) root.removeView(pond);
        if (wallpaperPlayer != null) {
            wallpaperPlayer.active = false;
            wallpaperPlayer.closed = true;
            wallpaperPlayer.decoder.shutdownNow();
            RemoteWallpaper rw = remoteWallpaper;
            rw.active = false;
            rw.generation++; // invalidates in-flight remote work
            rw.main.removeCallbacks(rw.tick);
            rw.finishTransition();
            HttpURLConnection connection = rw.connection;
            if (connection != null) connection.disconnect();
            rw.closed = true;
            rw.worker.shutdownNow();
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        TvInputManager im = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        if (im != null) im.unregisterCallback(inputCallback);
        if (cm != null) {
            cm.unregisterNetworkCallback(networkCallback);
            cm.unregisterNetworkCallback(vpnCallback);
        }
    }

    public final void onLibraryRequested() {
        // Only one library dialog exists at a time; any earlier one is closed first.
        if (appLibrary != null) appLibrary.close();
        if (openPopup != null) openPopup.dismiss(); // the library replaces any open dropdown
        libraryFocusPending = libraryFromTopBar = libraryFromVpnPill = false;
        appLibrary = new AppLibraryDialog(this, animations, reducedMotion,
                adapter::submit, this::open, this::onVpnChanged);
        // Tracking the library popup as openPopup lets onPause or the next request dismiss it.
        openPopup = appLibrary.popup;
        appLibrary.load(true);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (childLock.showIfLocked()) return; // locked: HOME can't lift it
        if (openLauncherSettingsIfAsked(intent)) return; // opening settings isn't going home
        if (openInputsIfAsked(intent)) return;
        if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME)) {
            grid.scrollToPosition(0);
            // With no tiles there is no first key, so the stored key is null.
            lastFocused = 0; lastFocusedKey = adapter.getItemCount() > 0 ? adapter.keyAt(0) : null;
            // Another activity still covers us: let onResume refocus once we show again.
            if (stopped) {
                tileRefresh.refocus = true;
            } else {
                // Deferred through the grid's queue rather than run inline after the scroll
                // request.
                grid.post(this::refocusAfterLaunch);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        childLock.dismiss();
        if (headerResumed) { // unregister only what onResume registered
            unregisterReceiver(signalReceiver);
        }
        headerResumed = false;
        // Reset to phase 0 and redraw so the indicator rests on its idle frame while paused.
        if (inputSignal != null) { inputSignal.animator.cancel(); inputSignal.phase = 0f; inputSignal.invalidateSelf(); }
        root.removeCallbacks(showIdleScreensaver);
        screensaverIdle.active = false;
        endReorder();
        if (pond != null) pond.onPause();
        if (wallpaperPlayer != null) {
            wallpaperPlayer.active = false;
            RemoteWallpaper rw = remoteWallpaper;
            rw.active = false;
            rw.generation++; // invalidates in-flight remote work
            rw.main.removeCallbacks(rw.tick);
            rw.finishTransition();
            HttpURLConnection connection = rw.connection;
            if (connection != null) connection.disconnect();
        }
        stopAmbientAnimation();
        hero.animate().cancel(); ambient.animate().cancel(); heroArt.animate().cancel();
        handler.removeCallbacks(minuteTick); // minute ticks stop until we resume
        if (statsThread != null) {
            // Pending samples are dropped before the looper quits, and both fields are nulled
            // together so onResume can start a fresh thread.
            statsBg.removeCallbacksAndMessages(null);
            statsThread.quit();
            statsThread = null;
            statsBg = null;
            // The view stays visible if stats are still enabled.
            if (!showStats) stats.setVisibility(View.GONE);
        }
        if (diya != null) diya.stop();
        cancelPendingFocusScroll();
        if (cardPrompt != null) cardPrompt.dismiss();
        if (appLibrary != null) appLibrary.close();
        if (openPopup != null) openPopup.dismiss();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Child lock: re-show whenever we're the foreground activity.
        boolean locked = childLock.showIfLocked();
        if (!locked) {
            // When cloud setup is required, the check screen opens instead of a background update.
            if (TvCloud.required(this)) {
                startActivity(new Intent(this, CloudSettingsActivity.class).putExtra("check", true));
            } else {
                long now = System.currentTimeMillis();
                // At most one update a day after a success, and no retry within 5 minutes of an attempt.
                if (now - getSharedPreferences("daldano-cloud", 0).getLong("updateSuccess", 0L) >= 86400000L
                        && now - getSharedPreferences("daldano-cloud", 0).getLong("updateAttempt", 0L) >= 300000L) {
                    // Stamp the attempt before the work runs so rapid resumes don't start it twice.
                    getSharedPreferences("daldano-cloud", 0).edit().putLong("updateAttempt", now).apply();
                    // The update runs on TvCloud.IO, off the main thread.
                    TvCloud.IO.execute(() -> TvCloud.runUpdate(this));
                }
            }
        }
        // Desktop changed while we were away → rebuild.
        int revision = Lunar.revision(this);
        // Returning before the receiver is registered leaves headerResumed false, so the coming
        // onPause skips unregistering. The first resume sees desktopRevision at -1 and only
        // records the value.
        if (desktopRevision >= 0 && revision != desktopRevision) {
            desktopRevision = revision; recreate(); return;
        }
        desktopRevision = revision;
        // Festive boundary crossed while we were away → rebuild as festive or plain.
        LocalDate today = LocalDate.now();
        // A festival with no end date stays active, and the end date itself still counts as
        // festive, because only days after it are excluded.
        boolean festiveNow = !festival.name.isEmpty() && (festival.until == null || !today.isAfter(festival.until));
        if (festive != festiveNow) { recreate(); return; }
        // Launcher settings changed while this activity stayed warm → rebuild.
        if (settingsRevision != getSharedPreferences("launcher_settings", 0).getLong("settings_revision", 0L)) {
            recreate(); return;
        }
        headerResumed = true;
        screensaverOpening = false;
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        // The exported flag exists from API 33; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(signalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(signalReceiver, filter);
        restartIdleScreensaver();
        promptsPaused = false;
        if (grid.getAdapter() == null) grid.setAdapter(adapter);
        // A null result or an empty name list means no package changed since packageSequence.
        ChangedPackages changed = getPackageManager().getChangedPackages(packageSequence);
        boolean packagesChanged = changed != null && !changed.getPackageNames().isEmpty();
        boolean reload = tileRefresh.stale || packagesChanged;
        boolean refocus = tileRefresh.refocus;
        // Both flags are consumed here so a later resume with nothing new does not reload again.
        tileRefresh.stale = false;
        tileRefresh.refocus = false;
        if (reload) {
            tilesReady = false; reloadApps(true, true, true); // installed set may have changed
        } else if (refocus) {
            tilesReady = false; reloadApps(true, false, false);
        }
        if (!locked) {
            String onStartPkg = openOnStartChoice
                    ? getSharedPreferences("launcher_settings", 0).getString("open_on_start", "") : "";
            if (bootToLiveTv || !onStartPkg.isEmpty()) {
                // Once per boot: remember the boot counter before opening so a restart can't fire it again.
                int boot = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                SharedPreferences prefs = getSharedPreferences("boot", 0);
                String target = bootToLiveTv ? liveTvPkg : onStartPkg;
                // Short-circuit order matters: the boot counter is stored only when there is a
                // usable target other than this launcher and a boot count was readable, and
                // commit() writes synchronously, so autoplay happens only if the stamp actually
                // landed. With BOOT_COUNT unavailable (-1) nothing ever autoplays.
                boolean autoplay = target != null && !target.isEmpty() && !target.equals(getPackageName())
                        && boot >= 0 && boot != prefs.getInt("live_tv_boot", -1)
                        && prefs.edit().putInt("live_tv_boot", boot).commit();
                if (autoplay) {
                    Intent play;
                    if (bootToLiveTv) {
                        play = liveTvIntent();
                    } else {
                        PackageManager pm = getPackageManager();
                        play = pm.getLeanbackLaunchIntentForPackage(onStartPkg);
                        // Fall back to the ordinary launcher intent for apps without a leanback
                        // entry.
                        if (play == null) play = pm.getLaunchIntentForPackage(onStartPkg);
                    }
                    // Returning skips the greeting, pills, stats, backdrop, minute tick and
                    // festive work, because another activity is opening over this one.
                    if (play != null) { open(play); return; }
                }
            }
        }
        updateGreeting();
        updateRace();
        if (pillsShown) {
            // The listener removes itself, so on later resumes the labels refresh once, just
            // before the next frame. The invalidate below makes sure that frame is drawn.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateWifiLabel();
                    updateInputsButton();
                    return true;
                }
            });
            root.invalidate();
        } else {
            // First resume: there is no earlier frame to wait for, so the labels are filled in
            // synchronously.
            updateWifiLabel(); updateInputsButton(); pillsShown = true; // first resume
        }
        if (showStats && statsThread == null) {
            stats.setVisibility(View.VISIBLE);
            // Reset each time a sampling thread is created, so counters from an earlier session do
            // not carry into the first sample.
            cpuTotalPrev = -1L;
            idlePrev = -1L;
            procStatDead = false;
            (statsThread = new HandlerThread("stats")).start();
            Handler bg = new Handler(statsThread.getLooper());
            statsBg = bg;
            // The local bg is captured rather than statsBg, so the sampler keeps its own handler
            // even after onPause nulls the field.
            bg.post(() -> sampleStats(bg));
        }
        if (sky.intensity != 0 && sky.getVisibility() == View.VISIBLE) sky.render(false);
        if (pond != null) {
            pond.onResume();
        } else {
            // Without a pond, the wallpaper player and remote wallpaper form the backdrop. onPause
            // deactivates them, and onDestroy also closes them and shuts down their executors, so
            // only onDestroy is final.
            wallpaperPlayer.active = true;
            wallpaperPlayer.update();
            remoteWallpaper.start();
        }
        // Posted once per resume and removed in onPause, so ticks never stack up.
        handler.postDelayed(minuteTick, 60000L);
        if (festive && diya != null) {
            diya.start();
            LocalDate day = LocalDate.now();
            // Static field: once per day per process, even across recreate(). Skipped under
            // reduced motion.
            if (!reducedMotion && !day.equals(lastPetalShower)) {
                lastPetalShower = day;
                handler.postDelayed(this::showPetalShower, 450L);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        stopped = false; started = true;
        Lunar.listener = this::repaintGuidance;
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(timeReceiver, timeFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(timeReceiver, timeFilter);
        updateClockVisibility();
        tileRefresh.started = true;
    }

    @Override
    public final void onStop() {
        // Cleared before super.onStop so Lunar can no longer repaint guidance into a stopped
        // activity.
        Lunar.listener = null;
        super.onStop();
        started = false;
        unregisterReceiver(timeReceiver);
        handler.removeCallbacks(clockCheck);
        stopped = true;
        tileRefresh.started = false;
        // onResume turns this into a focus-only reload rather than a full one.
        tileRefresh.refocus = true; // refocus once we show again
    }
}
