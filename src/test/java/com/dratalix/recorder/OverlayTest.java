/*
 * Robolectric tests for the floating overlays the recorder service shows: the toolbar, the shader
 * that dims the screen beneath it, the dismiss area, the countdown counter and the camera preview.
 * Each test launches through Host and reaches the overlays through the service's OverlayController
 * by view-model name. It drives them with synthesized MotionEvents (tap, drag, pinch) and moves
 * the main looper on with host.settle and host.advance. Stacking and removal are checked against
 * the views held by Robolectric's shadow window manager. consentToRecord is shared by several
 * tests to get from the Record button through permissions and consent to the countdown.
 */
package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.camera.core.CameraSelector;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.OverlayController;
import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.Overlay.ShaderView;
import com.dratalix.recorder.Overlay.camera.CameraView;
import com.dratalix.recorder.start.Host;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;
import com.dratalix.recorder.ui.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Names passed to OverlayController.getViewModel and shown to pick one overlay.
     */
    private static final String TOOLBAR = "ToolbarView";
    private static final String SHADER = "ShaderView";
    private static final String DISMISS = "DismissView";
    private static final String COUNTER = "CounterView";
    private static final String CAMERA = "CameraView";

    /**
     * Runs before every test: the overlay permission is granted and the opt-in and EULA flags are
     * stored, so each launch starts past the EULA with overlays allowed.
     */
    @Before
    public void optinDone() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true).commit();
    }

    @Test
    public void toolbarExpandsOverTheShaderAndATapOrADragCollapsesItWithoutTheShader() throws InterruptedException {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        OverlayViewModel toolbar = overlays.getViewModel(TOOLBAR);
        // The toolbar opens expanded, over the shader that dims the screen.
        assertDimmedBeneathTheToolbar(host);
        // Screen.texts gives one string of the toolbar's visible texts, so each label is a
        // substring check; no "Stop" means no recording is running.
        String expanded = Screen.texts(toolbar);
        for (String label : new String[]{"Record", "Screenshot", "Audio", "Voice", "Home"}) {
            assertTrue(label, expanded.contains(label));
        }
        assertFalse(expanded.contains("Stop"));

        // A tap on the shader collapses the toolbar and removes the shader window, so
        // assertNotDimmed finds no ShaderView.
        tap(overlays.getViewModel(SHADER));
        host.settle();
        assertNotDimmed(host);
        assertFalse(Screen.texts(toolbar).contains("Record"));

        tap(toolbar);
        host.settle();
        assertTrue(Screen.texts(toolbar).contains("Record"));
        assertDimmedBeneathTheToolbar(host);
        tap(toolbar);
        host.settle();
        assertFalse(Screen.texts(toolbar).contains("Record"));
        assertNotDimmed(host);

        // Expand again, then drag 100 px down without holding: a drag from the expanded state must
        // also collapse it and drop the shader.
        tap(toolbar);
        host.settle();
        drag(toolbar, 0, 100, false);
        host.settle();
        assertFalse(Screen.texts(toolbar).contains("Record"));
        assertNotDimmed(host);
        tap(toolbar);
        host.settle();
        assertDimmedBeneathTheToolbar(host);
    }

    @Test
    public void collapsedToolbarSnapsToItsNearerSideOrIsDismissed() throws InterruptedException {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        tap(overlays.getViewModel(SHADER));
        host.settle();
        OverlayViewModel toolbar = overlays.getViewModel(TOOLBAR);
        int screenWidth = Utils.getScreenSize(host.app)[0];

        // A 60 px drag right of centre, then a second for the slide: x is measured from the screen
        // centre, so the toolbar lands flush on the right edge; e.g. a 1080 px screen and a 100 px
        // toolbar give 540 - 50 = 490.
        drag(toolbar, 60, 0, false);
        host.advance(Duration.ofSeconds(1));
        assertEquals(screenWidth / 2 - toolbar.getMeasuredWidth() / 2, toolbar.getParams().x);
        // A drag a full screen width to the left ends on the mirrored left edge, -490 in the same
        // example.
        drag(toolbar, -screenWidth, 0, false);
        host.advance(Duration.ofSeconds(1));
        assertEquals(-screenWidth / 2 + toolbar.getMeasuredWidth() / 2, toolbar.getParams().x);

        // Held at a drag of one screen height down, the dismiss area's first child turns red; on
        // release both the toolbar and the dismiss area are removed.
        drag(toolbar, 0, Utils.getScreenSize(host.app)[1], true);
        View dismissArea = ((ViewGroup) overlays.getViewModel(DISMISS)).getChildAt(0);
        assertEquals(Color.RED, ((ColorDrawable) dismissArea.getBackground()).getColor());
        release(toolbar);
        host.settle();
        assertFalse(overlays.shown(TOOLBAR));
        assertFalse(overlays.shown(DISMISS));
    }

    @Test
    public void turnedOffInTheSettingsWhileItSlidesToItsSideTheToolbarGoesAndStaysGone() throws InterruptedException {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        tap(overlays.getViewModel(SHADER));
        host.settle();
        // The settings screen is opened from the main activity's menu so its "overlay" switch
        // preference can be clicked from code.
        MainActivity main = (MainActivity) host.top();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Preference overlay = ((SettingsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).findPreference("overlay");
        drag(overlays.getViewModel(TOOLBAR), 60, 0, false);
        // The switch is turned off 100 ms into the 200 ms slide.
        new Handler(Looper.getMainLooper()).postDelayed(overlay::performClick, 100);
        // One second covers both the posted click and the end of the slide; afterwards no
        // OverlayViewModel may remain among the window manager's views, so the finished slide does
        // not put the toolbar back.
        host.advance(Duration.ofSeconds(1));
        assertFalse(overlays.shown(TOOLBAR));
        assertTrue(windows(host).stream().noneMatch(view -> view instanceof OverlayViewModel));
    }

    @Test
    public void homeOpensTheMainScreen() {
        Host host = new Host().launch();
        // Finishing the only activity leaves no top activity, so the MainActivity seen after
        // "Home" must have been opened by the toolbar.
        host.top().finish();
        host.settle();
        assertNull(host.top());
        Screen.tap(host.service().getOverlayController().getViewModel(TOOLBAR), "Home");
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(Screen.texts(host.service().getOverlayController().getViewModel(TOOLBAR)).contains("Record"));
        assertNotDimmed(host);
    }

    @Test
    public void withOverlayOffTheToolbarIsNotShown() {
        // With the overlay preference off before launch, the service never shows the toolbar.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("overlay", false).commit();
        Host host = new Host().launch();
        assertFalse(host.service().getOverlayController().shown(TOOLBAR));
    }

    @Test
    public void countdownShowsThreeTwoOneThenRecordsAndCanBeCanceledOrSkipped() {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        consentToRecord(host);
        StringBuilder shown = new StringBuilder();
        // The counter's first character is read once per second before advancing, giving "321".
        // Recording must not start until the third second has passed and the counter overlay is
        // gone.
        for (int second = 0; second < 3; second++) {
            shown.append(Screen.texts(overlays.getViewModel(COUNTER)).charAt(0));
            assertFalse(host.service().getScreenCaptureManager().isRecording());
            host.advance(Duration.ofSeconds(1));
        }
        assertEquals("321", shown.toString());
        assertTrue(host.service().getScreenCaptureManager().isRecording());
        assertFalse(overlays.shown(COUNTER));
        // Stopping and settling returns the service to idle so the next consentToRecord starts a
        // fresh countdown.
        host.service().onStopClicked();
        host.settle();

        consentToRecord(host);
        // After Cancel, four seconds (longer than the countdown) pass without recording starting,
        // and the toolbar is visible again.
        Screen.tap(overlays.getViewModel(COUNTER), "Cancel");
        host.advance(Duration.ofSeconds(4));
        assertFalse(host.service().getScreenCaptureManager().isRecording());
        assertEquals(View.VISIBLE, overlays.getViewModel(TOOLBAR).getVisibility());

        consentToRecord(host);
        // Skip starts recording at once, without advancing time.
        Screen.tap(overlays.getViewModel(COUNTER), "Skip");
        host.settle();
        assertTrue(host.service().getScreenCaptureManager().isRecording());
    }

    @Test
    public void whileRecordingTheToolbarShowsTimeStopPauseAndWebcamAndOverlayHideKeepsItHidden() {
        // timer_count is 1 here; the two-second advances below are expected to reach the recording
        // state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("timer_count", 1).commit();
        Host host = new Host().launch();
        OverlayViewModel toolbar = host.service().getOverlayController().getViewModel(TOOLBAR);
        consentToRecord(host);
        host.advance(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // While recording, the toolbar shows its duration view even before it is expanded.
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.duration_tv).getVisibility());
        tap(toolbar);
        String expanded = Screen.texts(toolbar);
        for (String label : new String[]{"Stop", "Pause", "Webcam"}) {
            assertTrue(label, expanded.contains(label));
        }
        assertFalse(expanded.contains("Resume"));
        assertFalse(expanded.contains("Record"));
        host.service().onStopClicked();
        host.settle();

        // overlay_hide keeps the toolbar GONE for the whole recording, until stop. webcam_enabled
        // false removes the Webcam button, as checked at the end.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("overlay_hide", true)
                .putBoolean("webcam_enabled", false).commit();
        consentToRecord(host);
        host.advance(Duration.ofSeconds(2));
        assertTrue(host.service().getScreenCaptureManager().isRecording());
        assertEquals(View.GONE, toolbar.getVisibility());
        host.service().onStopClicked();
        host.settle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        tap(toolbar);
        assertFalse(Screen.texts(toolbar).contains("Webcam"));
    }

    @Test
    public void cameraOverlayAsksForTheCameraShowsOnceAndIsControlledByTouch() throws InterruptedException {
        Host host = new Host().launch();
        OverlayController overlays = host.service().getOverlayController();
        OverlayViewModel toolbar = overlays.getViewModel(TOOLBAR);
        consentToRecord(host);
        // The camera permission is denied first, so the first Webcam tap goes through the
        // permission request, which the host then grants.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.advance(Duration.ofSeconds(4));
        tap(toolbar);
        Screen.tap(toolbar, "Webcam");
        host.settle().answerPermissions(true);
        OverlayViewModel camera = overlays.getViewModel(CAMERA);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_preview_close).getVisibility());
        // A second Webcam tap must not add another preview: exactly one CameraView window exists,
        // and the button is gone while the preview shows.
        Screen.tap(toolbar, "Webcam");
        host.settle();
        assertEquals(1, windows(host).stream()
                .filter(view -> view instanceof CameraView).count());
        assertFalse(Screen.texts(toolbar).contains("Webcam"));

        // Three seconds later the close button hides; a tap on the preview brings up the rotate
        // control.
        host.advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, camera.findViewById(R.id.camera_preview_close).getVisibility());
        tap(camera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_preview_rotate).getVisibility());

        // Rotating from the default lens stores LENS_FACING_BACK under last_lens.
        camera.findViewById(R.id.camera_preview_rotate).performClick();
        assertEquals(CameraSelector.LENS_FACING_BACK, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("last_lens", -1));

        // A pinch from span 400 to 10 clamps the width to 80 dp; a pinch from 10 to 4000 clamps it
        // to the screen width.
        pinch(camera, 400, 10);
        assertEquals(Utils.dpToPx(host.app, 80), camera.getParams().width);
        pinch(camera, 10, 4000);
        assertEquals(Utils.getScreenSize(host.app)[0], camera.getParams().width);

        // The position after a drag is read here and must come back unchanged when the preview is
        // closed and reopened.
        drag(camera, 30, 40, false);
        int x = camera.getParams().x;
        int y = camera.getParams().y;
        camera.findViewById(R.id.camera_preview_close).performClick();
        host.settle();
        assertFalse(overlays.shown(CAMERA));
        assertTrue(Screen.texts(toolbar).contains("Webcam"));
        Screen.tap(toolbar, "Webcam");
        host.settle();
        assertEquals(x, overlays.getViewModel(CAMERA).getParams().x);
        assertEquals(y, overlays.getViewModel(CAMERA).getParams().y);
    }

    /**
     * Record on the expanded toolbar, then the permissions and the consent, up to the countdown.
     */
    static void consentToRecord(Host host) {
        // Expanding first matters because "Record" is only among the toolbar's texts when it is
        // expanded.
        OverlayViewModel toolbar = host.service().getOverlayController().getViewModel(TOOLBAR);
        expand(toolbar);
        Screen.tap(toolbar, "Record");
        host.settle();
        // The permission activity and the system screen appear only when still needed, so each
        // step is answered only if it is present.
        if (host.top() instanceof PermissionsReuquestActivity) {
            host.answerPermissions(true);
        }
        if (!host.systemScreens.isEmpty()) {
            host.answerSystemScreen(Activity.RESULT_OK);
        }
    }

    /**
     * The window manager holds the shader, beneath the toolbar.
     */
    private static void assertDimmedBeneathTheToolbar(Host host) {
        // indexOf returns -1 for a missing view, so the first check requires the shader to exist;
        // a lower index than the toolbar means it was added earlier and lies beneath.
        List<View> windows = windows(host);
        int shader = windows.indexOf(host.service().getOverlayController().getViewModel(SHADER));
        assertTrue(shader >= 0);
        assertTrue(shader < windows.indexOf(host.service().getOverlayController().getViewModel(TOOLBAR)));
    }

    /**
     * The windows the window manager holds, in the order they were added (the top last).
     */
    static List<View> windows(Host host) {
        return ((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(WindowManager.class))).getViews();
    }

    /**
     * Both the controller's flag and the window list are checked, so a shader that is marked
     * hidden but still attached fails.
     */
    private static void assertNotDimmed(Host host) {
        assertFalse(host.service().getOverlayController().shown(SHADER));
        assertTrue(windows(host).stream()
                .noneMatch(view -> view instanceof ShaderView));
    }

    /**
     * Two fingers moving apart horizontally from span `from` to span `to`.
     */
    private static void pinch(View view, float from, float to) {
        // Both fingers sit symmetrically around 100. For from = 400 they start at -100 and 300.
        // Each of ten moves interpolates the span linearly, e.g. step 5 of 400→10 gives 205, 20 ms
        // apart.
        long now = SystemClock.uptimeMillis();
        float middle = 100;
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_DOWN, middle, middle, 1));
        // The second finger's pointer index, 1, is encoded into the action bits as MotionEvent
        // requires.
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                middle - from / 2, middle + from / 2, 2));
        for (int step = 1; step <= 10; step++) {
            float span = from + (to - from) * step / 10;
            view.dispatchTouchEvent(twoFingers(now + step * 20, MotionEvent.ACTION_MOVE, middle - span / 2, middle + span / 2, 2));
        }
        view.dispatchTouchEvent(twoFingers(now + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                middle - to / 2, middle + to / 2, 2));
        view.dispatchTouchEvent(twoFingers(now + 240, MotionEvent.ACTION_UP, middle - to / 2, middle - to / 2, 1));
    }

    /**
     * Builds an event with count pointers using ids 0 and 1. Each pointer's y equals its x, so the
     * fingers move along a diagonal; with count 1 only x0 is used.
     */
    private static MotionEvent twoFingers(long time, int action, float x0, float x1, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i];
        }
        // The remaining arguments set meta and button state, device id, edge flags, source and
        // flags to 0, and both precisions to 1.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The toolbar is tapped only when isDismissable is true; otherwise it is left as it is.
     */
    static void expand(OverlayViewModel toolbar) {
        if (toolbar.isDismissable()) {
            tap(toolbar);
        }
    }

    /**
     * A press released within the overlays' click threshold of 150 ms; a press that the host held
     * up is cancelled and made again.
     */
    static void tap(View view) {
        // The press is timed in wall-clock time. If dispatching DOWN took 100 ms or more, the up
        // could fall past the 150 ms threshold, so the press is cancelled and retried until one
        // fits.
        while (true) {
            long pressed = System.currentTimeMillis();
            touch(view, MotionEvent.ACTION_DOWN, 1, 1);
            if (System.currentTimeMillis() - pressed < 100) {
                touch(view, MotionEvent.ACTION_UP, 1, 1);
                return;
            }
            touch(view, MotionEvent.ACTION_CANCEL, 1, 1);
        }
    }

    /**
     * A press held past the click threshold, then moved by dx, dy; released unless hold is set.
     */
    static void drag(View view, float dx, float dy, boolean hold) throws InterruptedException {
        // The 200 ms real sleep puts the press past the 150 ms click threshold before any move.
        // The move is sent in two halves, and 100 ms of looper time then runs what the moves
        // posted.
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
        // Down time and event time are the same instant, so each event is independent; the event
        // is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
