package com.daldano.tv;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import com.daldano.tv.pond.PondRenderer;

/** Pond helpers outside the home screen. The desktop mode itself is DesktopMode.current. */
public final class Pond {
    private Pond() {}

    /**
     * Draws one pond frame on the given surface with a context of its own, so the GL driver has
     * loaded and compiled the pond's shaders before home first shows the pond. Without EGL or
     * ES 2 it does nothing; a renderer failure is logged, as home will report it itself.
     */
    public static void probeWarmup(Surface surface) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) return;
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] found = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, found, 0)
                || found[0] == 0 || configs[0] == null) return;
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) return;
        EGLSurface window = EGL14.eglCreateWindowSurface(display, configs[0], surface,
                new int[] { EGL14.EGL_NONE }, 0);
        if (window != null && window != EGL14.EGL_NO_SURFACE) {
            if (EGL14.eglMakeCurrent(display, window, window, context)) {
                int[] size = new int[2];
                EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, size, 0);
                EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, size, 1);
                try {
                    PondRenderer renderer = new PondRenderer(null);
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, size[0], size[1]);
                    renderer.onDrawFrame(null);
                    EGL14.eglSwapBuffers(display, window);
                } catch (RuntimeException e) {
                    Log.w("KoiPond", "Pond warm-up failed", e);
                }
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, window);
        }
        EGL14.eglDestroyContext(display, context);
        // The display stays initialised: the process shares it with home's GL views.
        EGL14.eglReleaseThread();
    }
}
