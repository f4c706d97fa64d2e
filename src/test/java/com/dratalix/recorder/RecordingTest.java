/*
 * Drives the recorder app through Host as a user would, by tapping the overlay toolbar and the
 * notification's buttons, answering permission and consent screens, and advancing the clock. It
 * then checks the service's state, toasts, visible views, and the rows and files the recordings
 * leave behind. Each test starts with the opt-in preferences set, overlays allowed and the
 * database empty, and stores its launched host in a field that every helper reads. The
 * notification is inflated afresh for each look, so a tap always hits the buttons its current
 * state shows.
 */
package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.start.Host;
import com.dratalix.recorder.ui.NewItemDialog;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.settings.SettingsFragment;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.voice.VoiceModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The id under which notificationView looks up the posted notification; if it did not match,
     * getNotification would return null.
     */
    private static final int NOTIFICATION_ID = 14213;
    /**
     * Set at the start of every test; the helpers read it, so they can only run after launch.
     */
    private Host host;

    @Before
    public void optinDone() {
        // Overlays are allowed here, and only the last test switches them off before launching.
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so these values are in place before the test launches the
        // host.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true)
                .putBoolean("overlay_never_ask", true).commit();
        // Emptying the tables makes the awaited counts (one video, then two) count only this
        // test's recordings.
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables();
    }

    @Test
    public void recordTheScreenPauseResumeAndStopFromTheToolbar() throws Exception {
        host = new Host().launch();
        startScreenRecording(toolbar());
        assertTrue(Screen.texts(toolbar()).contains("0:0"));
        // The elapsed time counts on its own thread, in real time.
        await(() -> Screen.texts(toolbar()).contains("0:01"));

        // Screen.tap only finds visible views, so the toolbar is expanded before Pause is looked
        // up.
        OverlayTest.expand(toolbar());
        Screen.tap(toolbar(), "Pause");
        // settle runs the work the tap queued before the service's state is read.
        host.settle();
        assertTrue(host.service().isPaused());
        assertTrue(Screen.texts(toolbar()).contains("Resume"));
        Screen.tap(toolbar(), "Resume");
        host.settle();
        assertFalse(host.service().isPaused());
        Screen.tap(toolbar(), "Stop");
        host.settle();

        List<VideoModel> videos = Rows.await(new RecorderRepository(host.app).getAllVideos(), rows -> rows.size() == 1);
        assertTrue(new File(videos.get(0).getPath()).length() > 0);
        assertTrue(new File(videos.get(0).getThumbnailPath()).length() > 0);
        assertFalse(host.service().isRecording());
        // Stopping leaves the main activity on the videos tab.
        assertEquals(R.id.navigation_videos, ((BottomNavigationView) host.top().findViewById(R.id.nav_view)).getSelectedItemId());
        // The list shows the new video when its query, on Room's thread, has run again.
        await(() -> ShadowDialog.getLatestDialog() instanceof NewItemDialog);
    }

    @Test
    public void theNotificationPausesResumesAndStopsAScreenRecordingAndAShakeStopsIt() {
        host = new Host().launch();
        startScreenRecording(toolbar());
        // tapNotification first asserts that the button is visible, so each step also checks that
        // the notification swapped its buttons.
        tapNotification(R.id.pause_btn);
        assertTrue(host.service().isPaused());
        tapNotification(R.id.resume_btn);
        assertFalse(host.service().isPaused());
        tapNotification(R.id.stop_btn);
        // One video must be stored before the second recording starts, so the later count of two
        // shows that the shake kept a second file.
        Rows.await(new RecorderRepository(host.app).getAllVideos(), rows -> rows.size() == 1);
        assertFalse(host.service().isRecording());

        startScreenRecording(toolbar());
        shake();
        Rows.await(new RecorderRepository(host.app).getAllVideos(), rows -> rows.size() == 2);
        assertFalse(host.service().isRecording());
    }

    @Test
    public void refusedConsentShowsTheToolbarAgain() {
        host = new Host().launch();
        // Record, then the permissions granted, then the system consent screen cancelled.
        Screen.tap(toolbar(), "Record");
        host.settle().answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_CANCELED);
        assertEquals(host.app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertFalse(host.service().isRecording());
    }

    @Test
    public void recordingIsRefusedUnder50MegabytesFreeAndTheToolbarComesBack() {
        host = new Host().launch();
        File dcim = host.app.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // DCIM is given 100 blocks in every count, which the test name places under 50 megabytes.
        ShadowStatFs.registerStats(dcim, 100, 100, 100);
        Screen.tap(toolbar(), "Record");
        host.settle().answerPermissions(true);
        assertEquals("Can't record, Low storage", ShadowToast.getTextOfLatestToast());
        // No consent screen was asked for; on failure the message lists what was.
        assertTrue(host.systemScreens.toString(), host.systemScreens.isEmpty());
        assertFalse(host.service().isRecording());
        assertEquals(View.VISIBLE, toolbar().getVisibility());

        // With 1 << 20 blocks (1,048,576) the same path reaches a running recording.
        ShadowStatFs.registerStats(dcim, 1 << 20, 1 << 20, 1 << 20);
        startScreenRecording(toolbar());
    }

    @Test
    public void aVoiceRecordingThatCannotBeWrittenOrStopsAtOnceKeepsNothingAndTheNextIsKept() {
        host = new Host().launch();
        // The shared storage is unavailable: the recorder can't open its output.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Screen.tap(toolbar(), "Voice");
        host.settle();
        assertEquals(host.app.getString(R.string.something_is_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertFalse(host.service().isRecording());

        // Stopped before any audio arrived, the screen drawing at 1 ms a frame: the empty file goes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The frame delay in force is saved so the second pass can restore it.
        Duration frame = ShadowChoreographer.getFrameDelay();
        // Two passes: with millis 0 the frame delay is 1 ms and Stop comes at once, leaving 0
        // files in Movies; with millis 1000 the saved delay returns, a second passes, and 1 file
        // is left.
        for (long millis : new long[]{0, 1000}) {
            ShadowChoreographer.setFrameDelay(millis == 0 ? Duration.ofMillis(1) : frame);
            OverlayTest.expand(toolbar());
            Screen.tap(toolbar(), "Voice");
            host.settle();
            // Capture must really have started, so the empty-file case is a stop before any audio
            // and not a failed start.
            assertTrue(host.service().getVoiceCaptureManager().isRecording());
            host.advance(Duration.ofMillis(millis));
            Screen.tap(toolbar(), "Stop");
            host.settle();
            assertFalse(host.service().isRecording());
            // The count is cumulative over both passes, so 1 on the second pass shows that the
            // first pass left nothing.
            assertEquals(millis == 0 ? 0 : 1, movies.list().length);
        }
        List<VoiceModel> voices = Rows.await(new RecorderRepository(host.app).getAllVoices(), rows -> !rows.isEmpty());
        // Only the second voice recording becomes a row.
        assertEquals(1, voices.size());
        assertTrue(new File(voices.get(0).getPath()).length() > 0);
    }

    @Test
    public void screenshotsAreSavedInTheFormatOfTheSettingsAndFireOnce() throws Exception {
        host = new Host().launch();
        // Format "1" is expected to give a .png file; later, "0" with quality 40 is expected to
        // give a JPEG.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("screenshot_format", "1").commit();
        Screen.tap(toolbar(), "Screenshot");
        host.settle().answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_OK);
        // Two seconds pass before the row is awaited.
        host.advance(Duration.ofSeconds(2));
        List<ScreenshotModel> shots = Rows.await(new RecorderRepository(host.app).getAllScreenshots(), rows -> rows.size() == 1);
        assertTrue(shots.get(0).getPath().endsWith(".png"));
        assertTrue(new File(shots.get(0).getPath()).length() > 0);
        host.settle();
        BottomNavigationView tabs = host.top().findViewById(R.id.nav_view);
        // After the screenshot the dashboard tab is selected and the toolbar is shown again.
        assertEquals(R.id.navigation_dashboard, tabs.getSelectedItemId());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        // Where the user goes next, the screen stays: the screenshot is not taken again.
        tabs.findViewById(R.id.navigation_videos).performClick();
        host.advance(Duration.ofSeconds(3));
        assertEquals(R.id.navigation_videos, tabs.getSelectedItemId());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("screenshot_format", "0")
                .putInt("screenshot_quality", 40).commit();
        tapNotification(R.id.screenshot_btn);
        host.advance(Duration.ofSeconds(2));
        shots = Rows.await(new RecorderRepository(host.app).getAllScreenshots(), rows -> rows.size() == 2);
        // The order of the rows is not assumed; the JPEG is whichever path does not end in .png.
        String jpeg = shots.get(0).getPath().endsWith(".png") ? shots.get(1).getPath() : shots.get(0).getPath();
        try (RandomAccessFile image = new RandomAccessFile(jpeg, "r")) {
            // A JPEG file begins with the bytes FF D8.
            assertEquals(0xFFD8, image.readUnsignedShort());
        }
        host.settle();
        assertEquals(R.id.navigation_dashboard, tabs.getSelectedItemId());
        // The settings menu item must put SettingsFragment in the navigation host.
        host.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        host.advance(Duration.ofSeconds(3));
        assertTrue(((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof SettingsFragment);
    }

    @Test
    public void notificationOffersTheIdleAndRecordingActionsAndCloseEndsTheService() {
        host = new Host().launch();
        View idle = notificationView();
        // While idle, these six buttons are visible and Stop is hidden.
        for (int id : new int[]{R.id.record_btn, R.id.screenshot_btn, R.id.audio_btn, R.id.voice_btn, R.id.home_btn, R.id.close_btn}) {
            assertEquals(View.VISIBLE, idle.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, idle.findViewById(R.id.stop_btn).getVisibility());

        tapNotification(R.id.voice_btn);
        assertTrue(host.service().getVoiceCaptureManager().isRecording());
        // The tap also closes the notification shade, so it is not captured.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())));
        View recording = notificationView();
        assertEquals(View.VISIBLE, recording.findViewById(R.id.stop_btn).getVisibility());
        assertEquals(View.VISIBLE, recording.findViewById(R.id.pause_btn).getVisibility());
        // While recording, the notification swaps Record for Stop and Pause.
        assertEquals(View.GONE, recording.findViewById(R.id.record_btn).getVisibility());
        tapNotification(R.id.pause_btn);
        assertTrue(host.service().isPaused());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.resume_btn).getVisibility());
        tapNotification(R.id.resume_btn);
        assertFalse(host.service().isPaused());
        // One second passes before Stop; in the voice test, a recording stopped at once kept no
        // file.
        host.advance(Duration.ofSeconds(1));
        tapNotification(R.id.stop_btn);

        host.top().finish();
        host.settle();
        // With the activity finished no screen is left, so the home button must open MainActivity
        // again.
        assertNull(host.top());
        tapNotification(R.id.home_btn);
        assertTrue(host.top() instanceof MainActivity);

        tapNotification(R.id.close_btn);
        // Close removes every notification and every overlay window.
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(OverlayTest.windows(host).stream()
                .noneMatch(view -> view instanceof OverlayViewModel));
    }

    @Test
    public void withoutOverlaysTheNotificationsRecordAsksForConsentAndRecordsAtOnce() {
        // Without overlay permission there is no toolbar, so Record goes through the notification
        // and opens RecordingTokenActivity.
        ShadowSettings.setCanDrawOverlays(false);
        host = new Host().launch();
        tapNotification(R.id.record_btn);
        assertTrue(host.top() instanceof RecordingTokenActivity);
        host.answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_OK);
        // One second is enough here, whereas the toolbar path advances four seconds for its
        // countdown.
        host.advance(Duration.ofSeconds(1));
        assertTrue(host.service().getScreenCaptureManager().isRecording());
        tapNotification(R.id.stop_btn);
        Rows.await(new RecorderRepository(host.app).getAllVideos(), rows -> rows.size() == 1);
    }

    /**
     * Lets the host run until the condition holds, or 5 s have passed.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Real wall-clock time, because the elapsed timer runs on its own thread; the loop polls
        // every 50 ms until a 5000 ms deadline, and the final assertion fails if the condition
        // never held.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private OverlayViewModel toolbar() {
        // Fetched anew on each call from the service's overlay controller under the name
        // "ToolbarView".
        return host.service().getOverlayController().getViewModel("ToolbarView");
    }

    /**
     * Record on the toolbar, the permissions, the consent and the countdown.
     */
    private void startScreenRecording(OverlayViewModel toolbar) {
        OverlayTest.consentToRecord(host);
        // Four seconds cover the countdown before the recording starts.
        host.advance(Duration.ofSeconds(4));
        assertTrue(host.service().getScreenCaptureManager().isRecording());
    }

    private View notificationView() {
        host.settle();
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
        // Applying the RemoteViews to a new FrameLayout builds a view tree from the notification
        // as currently posted, so its buttons show the current state.
        return notification.contentView.apply(host.app, new FrameLayout(host.app));
    }

    /**
     * A tap on a button the notification shows.
     */
    private void tapNotification(int button) {
        View shown = notificationView().findViewById(button);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        host.settle();
    }

    /**
     * Half a second of strong acceleration, as seismic's ShakeDetector counts a shake.
     */
    private void shake() {
        SensorManager sensorManager = host.app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long start = SystemClock.elapsedRealtimeNanos();
        // 30 events 20 ms apart span 580 ms, each with 30 on the x axis.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 0f})
                    .setTimestamp(start + i * 20_000_000L).build());
        }
        host.settle();
    }
}
