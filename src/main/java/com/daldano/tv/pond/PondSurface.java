/*
 * Hosts the pond's GL renderer in a view and paces redraws itself. The renderer is on demand, and
 * a Choreographer callback on the UI thread calls requestRender at most once per frame interval.
 * Renderer callbacks run on the GL thread and forward to PondRenderer only after initialisation
 * has succeeded. Catch reports and initialisation failures are posted back to the UI thread.
 */
package com.daldano.tv.pond;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Choreographer;

import com.daldano.tv.SharedTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PondSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
	/** Receives catches reported by the pond. */
	public interface CatchConfirmed { void onCatchConfirmed(FishingSession.Catch fishCatch); }

	public final Runnable onFailure;
	public final PondRenderer pond;
	public final long frameIntervalNs;
	public long nextFrame;
	/**
	 * Read and written only in renderer callbacks, so only the GL thread uses it.
	 */
	public boolean ready;
	public boolean running;

	public PondSurface(Context context, int count, int speedPercent, int fps, int heightPx, Runnable onFailure, CatchConfirmed onCatchConfirmed) {
		super(context);
		this.onFailure = onFailure;
		// fps must be positive; 0 makes this division throw. Example: 30 gives 33,333,333 ns.
		frameIntervalNs = 1_000_000_000L / fps;
		pond = new PondRenderer(context);
		pond.catchListener = c -> post(() -> onCatchConfirmed.onCatchConfirmed(c));
		// Render at a 16:9 size whose height is capped to the panel's.
		int cappedHeight = Math.min(heightPx, getResources().getDisplayMetrics().heightPixels);
		// Example: a height of 720 gives a 1280x720 buffer.
		getHolder().setFixedSize(cappedHeight * 16 / 9, cappedHeight);
		setEGLContextClientVersion(2);
		// 8-bit RGB with no alpha, depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 0, 0, 0);
		// Keep the GL context across pause so the pond isn't rebuilt on every resume.
		setPreserveEGLContextOnPause(true);
		// setRenderer creates the GL thread, so it must come before queueEvent and setRenderMode.
		setRenderer(this);
		queueEvent(() -> pond.setCountAndSpeed(count, speedPercent));
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(false);
		setKeepScreenOn(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override public void onDetachedFromWindow() {
		running = false;
		Choreographer.getInstance().removeFrameCallback(frame);
		super.onDetachedFromWindow();
	}

	@Override public void onDrawFrame(GL10 gl) { if (ready) pond.onDrawFrame(gl); }

	/** Drops a handful of food at a random spot of open water. */
	public void feed() { queueEvent(new SharedTask(pond.world, 12)); }

	/** Disturbs the water at a point given as fractions of the view's width and height. */
	public void ripple(float fx, float fy) { queueEvent(() -> pond.world.disturb(fx * 1600f, fy * 900f)); }

	/** Casts when no cast is under way, otherwise calls the current one off. */
	public void toggleFish() {
		queueEvent(() -> {
			FishingSession fishing = pond.fishing;
			if (fishing.stage == 1) {
				new SharedTask(fishing, 10).run();
				return;
			}
			fishing.stage = 1;
			fishing.age = 0f;
			fishing.result = null;
			fishing.inside.clear();
		});
	}

	@Override public void onPause() {
		// Paired with onResume through running, so repeated calls do nothing.
		if (!running) return;
		running = false;
		Choreographer.getInstance().removeFrameCallback(frame);
		super.onPause();
	}

	@Override public void onResume() {
		if (running) return;
		// Resume GL once, then let Choreographer drive rendering while running.
		queueEvent(pond::resumeGl);
		super.onResume();
		running = true;
		// A zero target makes the first callback render at once.
		nextFrame = 0;
		Choreographer.getInstance().postFrameCallback(frame);
	}

	@Override public void onSurfaceChanged(GL10 gl, int width, int height) { if (ready) pond.onSurfaceChanged(gl, width, height); }

	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Cleared first, so that after a failed re-creation both drawing and surface changes are
		// skipped.
		ready = false;
		try {
			pond.onSurfaceCreated(gl, config);
			ready = true;
		} catch (RuntimeException e) {
			Log.w("KoiPond", "Pond initialization failed", e);
			post(onFailure);
		}
	}

	// Rescheduled every frame while running; requests a render once per frame interval, with 0.75 ms of slack.
	public final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
		@Override public void doFrame(long frameTimeNanos) {
			if (!running) return;
			if (frameTimeNanos + 750_000L >= nextFrame) {
				requestRender();
				// Scheduling from the later of now and the target means a stall restarts the
				// cadence rather than rendering a burst to catch up. Example: at 30 fps on a 60 Hz
				// display, about every other vsync renders.
				nextFrame = Math.max(frameTimeNanos, nextFrame) + frameIntervalNs;
			}
			Choreographer.getInstance().postFrameCallback(this);
		}
	};
}
