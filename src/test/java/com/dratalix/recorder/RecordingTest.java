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
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.start.Host;
import com.dratalix.recorder.ui.NewItemDialog;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;
import com.dratalix.recorder.ui.audio.AudioModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.voice.VoiceModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final int NOTIFICATION_ID = 14213;
    private Host host;

    @Before
    public void optinDone() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true)
                .putBoolean("overlay_never_ask", true).commit();
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables();
    }

    @Test
    public void recordTheScreenPauseResumeAndStopFromTheToolbar() throws Exception {
        host = new Host().launch();
        startScreenRecording(toolbar());
        assertTrue(Screen.texts(toolbar()).contains("0:0"));
        // The elapsed time counts on its own thread, in real time.
        long end = System.currentTimeMillis() + 5000;
        while (!Screen.texts(toolbar()).contains("0:01") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            host.settle();
        }
        assertTrue(Screen.texts(toolbar()).contains("0:01"));

        OverlayTest.expand(toolbar());
        Screen.tap(toolbar(), "Pause");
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
        assertEquals(R.id.navigation_videos, ((BottomNavigationView) host.top().findViewById(R.id.nav_view)).getSelectedItemId());
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NewItemDialog);
    }

    @Test
    public void recordingStopsFromTheNotificationAndFromAShake() {
        host = new Host().launch();
        startScreenRecording(toolbar());
        tapNotification(R.id.stop_btn);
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
        Screen.tap(toolbar(), "Record");
        host.settle().answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_CANCELED);
        assertEquals(host.app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertFalse(host.service().isRecording());
    }

    @Test
    public void recordingIsRefusedUnder50MegabytesFree() {
        host = new Host().launch();
        ShadowStatFs.registerStats(host.app.getExternalFilesDir(Environment.DIRECTORY_DCIM), 100, 100, 100);
        Screen.tap(toolbar(), "Record");
        host.settle().answerPermissions(true);
        assertEquals("Can't record, Low storage", ShadowToast.getTextOfLatestToast());
        assertTrue(host.systemScreens.toString(), host.systemScreens.isEmpty());
        assertFalse(host.service().isRecording());
    }

    @Test
    public void screenshotIsSavedInTheFormatAndQualityOfTheSettings() {
        host = new Host().launch();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("screenshot_format", "1").commit();
        Screen.tap(toolbar(), "Screenshot");
        host.settle().answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_OK);
        host.advance(Duration.ofSeconds(2));
        List<ScreenshotModel> shots = Rows.await(new RecorderRepository(host.app).getAllScreenshots(), rows -> rows.size() == 1);
        assertTrue(shots.get(0).getPath().endsWith(".png"));
        assertTrue(new File(shots.get(0).getPath()).length() > 0);
        host.settle();
        assertEquals(R.id.navigation_dashboard, ((BottomNavigationView) host.top().findViewById(R.id.nav_view)).getSelectedItemId());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
    }

    @Test
    public void deviceAudioIsRecordedToAPlayableFile() throws Exception {
        host = new Host().launch();
        Screen.tap(toolbar(), "Audio");
        host.settle();
        host.answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_OK);
        assertTrue(host.service().getAudioCaptureManager().isRecording());
        Thread.sleep(200);
        OverlayTest.expand(toolbar());
        Screen.tap(toolbar(), "Stop");
        host.settle();
        List<AudioModel> audios = Rows.await(new RecorderRepository(host.app).getAllAudios(), rows -> rows.size() == 1);
        try (RandomAccessFile wav = new RandomAccessFile(audios.get(0).getPath(), "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff));
            assertTrue(wav.length() > 44);
        }
        assertEquals(R.id.navigation_audio, ((BottomNavigationView) host.top().findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void microphoneIsRecordedToAVoiceRow() {
        host = new Host().launch();
        Screen.tap(toolbar(), "Voice");
        host.settle();
        assertTrue(host.service().getVoiceCaptureManager().isRecording());
        host.advance(Duration.ofSeconds(1));
        tapNotification(R.id.stop_btn);
        List<VoiceModel> voices = Rows.await(new RecorderRepository(host.app).getAllVoices(), rows -> rows.size() == 1);
        assertTrue(new File(voices.get(0).getPath()).exists());
        assertEquals(R.id.navigation_voice, ((BottomNavigationView) host.top().findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void notificationOffersTheIdleAndRecordingActionsAndCloseEndsTheService() {
        host = new Host().launch();
        View idle = notificationView();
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
        assertEquals(View.GONE, recording.findViewById(R.id.record_btn).getVisibility());
        tapNotification(R.id.pause_btn);
        assertTrue(host.service().isPaused());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.resume_btn).getVisibility());
        tapNotification(R.id.resume_btn);
        assertFalse(host.service().isPaused());
        host.advance(Duration.ofSeconds(1));
        tapNotification(R.id.stop_btn);

        host.top().finish();
        host.settle();
        assertNull(host.top());
        tapNotification(R.id.home_btn);
        assertTrue(host.top() instanceof MainActivity);

        tapNotification(R.id.close_btn);
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(WindowManager.class))).getViews().stream()
                .noneMatch(view -> view instanceof OverlayViewModel));
    }

    @Test
    public void withoutOverlaysTheNotificationsRecordAsksForConsentAndRecordsAtOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        host = new Host().launch();
        tapNotification(R.id.record_btn);
        assertTrue(host.top() instanceof RecordingTokenActivity);
        host.answerPermissions(true);
        host.answerSystemScreen(Activity.RESULT_OK);
        host.advance(Duration.ofSeconds(1));
        assertTrue(host.service().getScreenCaptureManager().isRecording());
        tapNotification(R.id.stop_btn);
        Rows.await(new RecorderRepository(host.app).getAllVideos(), rows -> rows.size() == 1);
    }

    private OverlayViewModel toolbar() {
        return host.service().getOverlayController().getViewModel("ToolbarView");
    }

    /**
     * Record on the toolbar, the permissions, the consent and the countdown.
     */
    private void startScreenRecording(OverlayViewModel toolbar) {
        OverlayTest.consentToRecord(host);
        host.advance(Duration.ofSeconds(4));
        assertTrue(host.service().getScreenCaptureManager().isRecording());
    }

    private View notificationView() {
        host.settle();
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
        return notification.contentView.apply(host.app, new FrameLayout(host.app));
    }

    private void tapNotification(int button) {
        notificationView().findViewById(button).performClick();
        host.settle();
    }

    /**
     * Half a second of strong acceleration, as seismic's ShakeDetector counts a shake.
     */
    private void shake() {
        SensorManager sensorManager = host.app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long start = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < 30; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 0f})
                    .setTimestamp(start + i * 20_000_000L).build());
        }
        host.settle();
    }
}
