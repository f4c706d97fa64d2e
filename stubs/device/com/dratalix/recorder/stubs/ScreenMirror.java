// Stand-in, part of the Robolectric shadow ShadowMediaProjection: replaces the system compositor
// mirroring the screen into a virtual display. Each vsync it draws the app's windows, as
// WindowManagerGlobal holds them, and posts the picture into the display's surface when it changed.
package com.dratalix.recorder.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;

final class ScreenMirror implements Runnable {
    private final VirtualDisplay display;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Display screen;
    private final long vsyncMillis;
    private Bitmap lastFrame;
    private Bitmap nextFrame;
    private Surface lastSurface;
    private boolean released;

    ScreenMirror(VirtualDisplay display) {
        this.display = display;
        DisplayManager displayManager = RuntimeEnvironment.getApplication()
                .getSystemService(DisplayManager.class);
        screen = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        vsyncMillis = Math.max(1, Math.round(1000 / screen.getRefreshRate()));
    }

    void start() {
        handler.post(this);
    }

    void release() {
        released = true;
        handler.removeCallbacks(this);
        display.release();
    }

    @Override
    public void run() {
        // VirtualDisplay.release() drops the token: the app released the display.
        if (released || display.getToken() == null) {
            return;
        }
        Surface surface = display.getSurface();
        if (surface != null && surface.isValid()) {
            Bitmap frame = composeScreen();
            // Like the compositor, a new picture goes out only when something changed.
            if (surface != lastSurface || !frame.sameAs(lastFrame)) {
                post(surface, frame);
                lastSurface = surface;
                nextFrame = lastFrame;
                lastFrame = frame;
            } else {
                nextFrame = frame;
            }
        }
        handler.postDelayed(this, vsyncMillis);
    }

    /** The screen as the user sees it: black, then each window in the order it was added. */
    private Bitmap composeScreen() {
        Point size = new Point();
        screen.getRealSize(size);
        Bitmap frame = nextFrame;
        if (frame == null || frame.getWidth() != size.x || frame.getHeight() != size.y) {
            frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        int[] location = new int[2];
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!window.isAttachedToWindow() || window.getVisibility() != View.VISIBLE) {
                continue;
            }
            window.getLocationOnScreen(location);
            int save = canvas.save();
            canvas.translate(location[0], location[1]);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        return frame;
    }

    /**
     * Scales the screen to fit the display, centred, as auto-mirroring does. A frame whose surface
     * the app released meanwhile (from another thread) is dropped, as a compositor drops it.
     */
    private void post(Surface surface, Bitmap frame) {
        Point size = new Point();
        display.getDisplay().getRealSize(size);
        float scale = Math.min(size.x / (float) frame.getWidth(),
                size.y / (float) frame.getHeight());
        int w = Math.round(frame.getWidth() * scale);
        int h = Math.round(frame.getHeight() * scale);
        int left = (size.x - w) / 2;
        int top = (size.y - h) / 2;
        try {
            Canvas canvas = surface.lockHardwareCanvas();
            try {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (IllegalStateException released) {
            // "Surface has already been released."
        }
    }
}
