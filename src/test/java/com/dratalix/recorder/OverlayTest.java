package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.OverlayController;
import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private static final String TOOLBAR = "ToolbarView";
    private static final String SHADER = "ShaderView";
    private static final String DISMISS = "DismissView";

    @Before
    public void optinDone() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true).commit();
    }

    @Test
    public void toolbarExpandsWithTheShaderAndCollapsesOnATap() {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        OverlayViewModel toolbar = overlays.getViewModel(TOOLBAR);
        // The toolbar opens expanded, over the shader that dims the screen.
        assertTrue(overlays.shown(SHADER));
        String expanded = Screen.texts(toolbar);
        for (String label : new String[]{"Record", "Screenshot", "Audio", "Voice", "Home"}) {
            assertTrue(label, expanded.contains(label));
        }
        assertFalse(expanded.contains("Stop"));

        tap(overlays.getViewModel(SHADER));
        host.settle();
        assertFalse(overlays.shown(SHADER));
        assertFalse(Screen.texts(toolbar).contains("Record"));

        tap(toolbar);
        host.settle();
        assertTrue(Screen.texts(toolbar).contains("Record"));
        assertTrue(overlays.shown(SHADER));
        tap(toolbar);
        assertFalse(Screen.texts(toolbar).contains("Record"));
    }

    @Test
    public void collapsedToolbarSnapsToItsNearerSideOrIsDismissed() throws InterruptedException {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        tap(overlays.getViewModel(SHADER));
        host.settle();
        OverlayViewModel toolbar = overlays.getViewModel(TOOLBAR);
        int screenWidth = Utils.getScreenSize(host.app)[0];

        drag(toolbar, 60, 0, false);
        host.advance(Duration.ofSeconds(1));
        assertEquals(screenWidth / 2 - toolbar.getMeasuredWidth() / 2, toolbar.getParams().x);
        drag(toolbar, -screenWidth, 0, false);
        host.advance(Duration.ofSeconds(1));
        assertEquals(-screenWidth / 2 + toolbar.getMeasuredWidth() / 2, toolbar.getParams().x);

        drag(toolbar, 0, Utils.getScreenSize(host.app)[1], true);
        View dismissArea = ((ViewGroup) overlays.getViewModel(DISMISS)).getChildAt(0);
        assertEquals(Color.RED, ((ColorDrawable) dismissArea.getBackground()).getColor());
        release(toolbar);
        host.settle();
        assertFalse(overlays.shown(TOOLBAR));
        assertFalse(overlays.shown(DISMISS));
    }

    @Test
    public void homeOpensTheMainScreen() {
        Host host = new Host().launch();
        host.top().finish();
        host.settle();
        assertNull(host.top());
        Screen.tap(host.service().getOverlayController().getViewModel(TOOLBAR), "Home");
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void withOverlayOffTheToolbarIsNotShown() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("overlay", false).commit();
        Host host = new Host().launch();
        assertFalse(host.service().getOverlayController().shown(TOOLBAR));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * A press held past the click threshold, then moved by dx, dy; released unless hold is set.
     */
    static void drag(View view, float dx, float dy, boolean hold) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(200);
        touch(view, MotionEvent.ACTION_MOVE, 1 + dx / 2, 1 + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, 1 + dx, 1 + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (!hold) {
            release(view);
        }
    }

    static void release(View view) {
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
