package com.daldano.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fullscreen aerial video screensaver; any input ends it. */
public final class AerialScreensaverActivity extends Activity {

  // Frame shown under the player until video arrives; consumed in onCreate.
  public static Bitmap entryFrame;

  public AerialPlayer player;
  public ScreensaverInfo info;
  // Fades the whole window, video and info panel together, before the activity finishes.
  public ValueAnimator exitFade;
  // Set in onPause; finish() then tears down immediately instead of fading.
  public boolean paused;

  @Override
  public void attachBaseContext(Context base) {
    // Resources for this activity resolve against the context returned by LauncherLocale.wrap, not
    // the raw base context.
    super.attachBaseContext(LauncherLocale.wrap(base));
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Ends on key release; the key itself is always consumed.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      finish();
    }
    return true;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Only the finger lifting ends it; down and move events are swallowed with no effect.
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      finish();
    }
    // Consume every touch event.
    return true;
  }


  // Any generic motion (mouse, joystick) ends the screensaver.
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    finish();
    return true;
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void finish() {
    // Dismiss feels like waking, not like tearing a window away: the video and the
    // info panel fade out together first, and the activity only goes once the fade
    // ends (onAnimationEnd). At most one fade is ever in flight — otherwise four
    // simultaneous input paths would stack fades and the last to land would win.
    if (isFinishing()) return;
    // A paused activity is not visible, and with animators disabled the fade would jump straight
    // to its end, so tear down at once.
    if (paused || !ValueAnimator.areAnimatorsEnabled()) {
      finishWithoutAnimation();
      return;
    }
    // A fade is already running; later input while it runs is ignored.
    if (exitFade != null) return;
    player.pause(); // no point decoding under a screen heading for black
    exitFade = ValueAnimator.ofFloat(1f, 0f);
    exitFade.setDuration(1_000);
    exitFade.setInterpolator(new LinearInterpolator());
    // Listener id 1 writes the animated value into the window alpha, and end listener id 1 calls
    // finishWithoutAnimation when the fade ends.
    exitFade.addUpdateListener(new AnimatorUpdates(this, 1));
    exitFade.addListener(new AnimatorEndListener(this, 1));
    exitFade.start();
  }

  public void finishWithoutAnimation() {
    if (exitFade != null) {
      // Listeners are removed before cancel(), because cancel() also fires onAnimationEnd, which
      // would call back into this method.
      exitFade.removeAllListeners();
      exitFade.cancel();
      exitFade = null;
    }
    super.finish();
    // The window has already faded, so no system transition is played on top.
    overridePendingTransition(0, 0);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keep the screen on while the reel plays.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    FrameLayout root = new FrameLayout(this);
    // The reel's current frame is painted into this sibling below the player, so the
    // screen isn't blank before the first video frame.
    ImageView freeze = new ImageView(this);
    freeze.setScaleType(ImageView.ScaleType.CENTER_CROP);
    freeze.setImageBitmap(entryFrame);
    // The static is cleared so it holds the bitmap only until one activity has taken it.
    entryFrame = null;
    freeze.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    root.addView(freeze, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    player = new AerialPlayer(this, root, freeze);
    info = new ScreensaverInfo(this);
    // Added after the freeze frame, so the info panel draws above it.
    root.addView(info, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The info panel follows the player's state.
    player.listener = info;
    setContentView(root);
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
    // A destroyed player never restarts, and a second onResume while running doesn't start a
    // second session.
    if (player.closed || player.active) return;
    player.active = true;
    // Each session gets a new cancel flag, separate from the one onDestroy sets.
    player.cancelled = new AtomicBoolean(false);
    player.downloadFailures = 0;
    player.warmCache();
    // An already-valid surface won't report creation again, so start playing here.
    Surface surface = player.surface;
    if (surface != null && surface.isValid()) player.play();
  }

  @Override
  public void onPause() {
    // A pausing activity isn't visible, so teardown needs no fade here.
    paused = true;
    // Pending hide and tick callbacks are dropped so they don't run on a paused screen.
    info.removeCallbacks(info.hide);
    info.removeCallbacks(info.tick);
    info.animate().cancel();
    player.pause();
    super.onPause();
    // A screensaver owns no state worth keeping: once another app takes focus it ends.
    finish();
  }

  @Override
  public void onDestroy() {
    // Marked closed first, so any later onResume returns early.
    player.closed = true;
    player.active = false;
    // Tell running downloads to stop.
    player.cancelled.set(true);
    // Break a blocked HttpURLConnection.connect()/read() immediately.
    HttpURLConnection conn = player.cache.connection;
    if (conn != null) conn.disconnect();
    // Drop any scheduled retry — its lambda pins this activity (and its handler) until it fires.
    player.handler.removeCallbacks(player.downloadRetry);
    player.release();
    player.showFallback();
    player.downloads.shutdownNow();
    super.onDestroy();
  }
}
