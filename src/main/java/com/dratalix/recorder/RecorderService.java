/*
 * Runs a foreground service that owns the screen, audio and voice capture managers, a screenshot
 * manager and an overlay, and drives them through the listener methods it registers with the
 * shared ActionsBroadcastReceiver. Notification buttons send broadcasts to EventBroadcastReceiver,
 * which passes each action on through ActionsBroadcastReceiver. Screen capture needs a
 * MediaProjection, which reaches the service when an activity bound through LocalBinder, such as
 * RecordingTokenActivity, forwards the consent result to onActivityResult. Starting, pausing,
 * resuming and stopping rebuild the notification so its buttons match the combined state of the
 * three managers. The managers exist from the first onStartCommand until onDestroy clears them.
 */
package com.dratalix.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleService;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratalix.recorder.Overlay.OverlayController;
import com.dratalix.recorder.Overlay.ShaderView;
import com.dratalix.recorder.Overlay.camera.CameraView;
import com.dratalix.recorder.Overlay.toolbar.ToolbarView;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;
import com.squareup.seismic.ShakeDetector;

public class RecorderService extends LifecycleService implements ActionsBroadcastReceiver.onEventListener,
        ShakeDetector.Listener {
    private static final String TAG = "RecorderService";
    /**
     * onActivityResult uses these values to choose what to start once projection consent arrives,
     * and getNotification passes them to MainActivity.shouldShow to decide which start buttons
     * appear.
     */
    public static final int INTENT_TYPE_VIDEO = 0;
    public static final int INTENT_TYPE_SCREENSHOT = 1;
    public static final int INTENT_TYPE_AUDIO = 2;
    /**
     * The same id is used for startForeground and for every later notify, so each update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 14213;
    private static final String CHANNEL_ID = "14213";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; onRecordClicked refuses to start when
     * Utils.getBytesAvailable reports less than this.
     */
    private static final int LOW_STORAGE_BYTES = 50 * 1024 * 1024;
    /**
     * Started in onRecordStarted and stopped in onStopClicked and onDestroy; while it runs, shakes
     * arrive at hearShake.
     */
    ShakeDetector shakeDetector;
    public RecorderRepository getRepository() {
        return repository;
    }

    private RecorderRepository repository;
    /**
     * Guards onStartCommand, so repeated start commands reuse the existing managers and overlay
     * instead of building new ones; finishService clears it before stopping.
     */
    private boolean isRunning = false;
    private ScreenCaptureManager screenCaptureManager;
    private AudioCaptureManager audioCaptureManager;
    private VoiceCaptureManager voiceCaptureManager;

    private ScreenshotManager screenshotManager;
    private OverlayController overlayController;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: isRunning: " + isRunning + ", service = " + this);
        if (!isRunning) {
            isRunning = true;
            // The managers are built before startForeground because getNotification queries
            // screenCaptureManager and, through isRecording, the other two; building them
            // afterwards would make that first call fail on null.
            screenCaptureManager = new ScreenCaptureManager(this);
            audioCaptureManager = new AudioCaptureManager(this);
            voiceCaptureManager = new VoiceCaptureManager(this);


            startForeground(NOTIFICATION_ID, getNotification());

            // Registering here links broadcast events to the listener methods below; onDestroy
            // unregisters the same instance.
            ActionsBroadcastReceiver.getInstance(getApplication()).register(this);
            repository = new RecorderRepository(getApplication());
            screenshotManager = new ScreenshotManager(this);

            overlayController = new OverlayController(this);

            shakeDetector = new ShakeDetector(this);
        }
        // The intent itself is not read; the superclass call lets LifecycleService dispatch its
        // start event.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * LocalBinder hands out this service instance directly, so a client in the same process can
     * call onActivityResult and the getters.
     */
    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The superclass call keeps LifecycleService's lifecycle dispatch; its return value is
        // ignored in favour of the local binder.
        super.onBind(intent);
        return binder;
    }

    /**
     * Set only in onActivityResult and cleared in destroyMediaProjection; other code reads it
     * through getMediaProjection.
     */
    private MediaProjection mediaProjection;

    /**
     * Receives the outcome of the screen-capture consent dialog, with intentType saying what to
     * start. A result other than RESULT_OK shows a toast, broadcasts event_permission_denied with
     * false and starts nothing.
     */
    public void onActivityResult(int intentType, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            ActionsBroadcastReceiver.getInstance(this).broadcast("event_permission_denied",
                    false);
            return;
        }
        try {
            // The projection is stored before dispatching, so getMediaProjection() already returns
            // it while the chosen manager starts. Any exception here ends in a generic toast and
            // the denied broadcast, which shows the toolbar again.
            mMediaProjectionCallback = new MediaProjectionCallback();
            mediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
            // Keeping the callback in a field lets destroyMediaProjection unregister this same
            // instance later.
            mediaProjection.registerCallback(mMediaProjectionCallback, null);

            // For example, intentType 1 takes a screenshot, 2 records audio, and 0 or any other
            // value starts screen sharing; only the screenshot branch leaves the notification
            // unchanged.
            if (intentType == INTENT_TYPE_SCREENSHOT) {
                screenshotManager.takeScreenshot();
            } else if (intentType == INTENT_TYPE_AUDIO) {
                audioCaptureManager.recordAudio();
                updateNotification();
            } else {
                screenCaptureManager.shareScreen();
                updateNotification();
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult: ", e);
            Toast.makeText(this, "Something went wrong.", Toast.LENGTH_SHORT).show();
            ActionsBroadcastReceiver.getInstance(this).broadcast("event_permission_denied", false);
        }
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    /**
     * Clears isRunning, removes the foreground notification and asks the system to stop the
     * service; the managers and overlay are released later, in onDestroy.
     */
    public void finishService() {
        Log.d(TAG, "finishService: ");
        isRunning = false;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // The null checks cover a service destroyed before onStartCommand created the overlay and
        // shake detector.
        destroyMediaProjection();

        if (overlayController != null) {
            overlayController.destroy();
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        screenCaptureManager = null;
        audioCaptureManager = null;
        voiceCaptureManager = null;

        // After this, broadcast events no longer reach the destroyed instance.
        ActionsBroadcastReceiver.getInstance(getApplication()).unregister(this);
        repository = null;
        screenshotManager = null;
        overlayController = null;
        shakeDetector = null;


    }

    /**
     * Builds the whole notification again on each call, creating the channel first. Every button
     * gets its PendingIntent, and the visibility rules then pick which buttons show. It queries
     * the three managers, so it needs onStartCommand to have created them.
     */
    public Notification getNotification() {

        Log.d(TAG, "getNotification: Recording: " + screenCaptureManager.isRecording() + ", Paused: " + screenCaptureManager.isPaused());

        createNotificationChannel();
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);

        // These intents all target EventBroadcastReceiver with request code 0; their different
        // action strings are what keep the resulting PendingIntents distinct.
        Intent homeIntent = new Intent(this, EventBroadcastReceiver.class);
        homeIntent.setAction("event_home_clicked");
        PendingIntent homePendingIntent = PendingIntent.getBroadcast(this, 0, homeIntent, 0);

        Intent closeIntent = new Intent(this, EventBroadcastReceiver.class);
        closeIntent.setAction("event_close_clicked");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);

        PendingIntent recordPendingIntent;
        // Without overlay permission, the record button opens RecordingTokenActivity instead of
        // sending event_record_clicked; since no intentType extra is added, that activity defaults
        // to video.
        if (Settings.canDrawOverlays(this)) {
            Intent recordIntent = new Intent(this, EventBroadcastReceiver.class);
            recordIntent.setAction("event_record_clicked");
            recordPendingIntent = PendingIntent.getBroadcast(this, 0, recordIntent, 0);
        } else {
            Intent tokenIntent = new Intent(this, RecordingTokenActivity.class);
            tokenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            recordPendingIntent = PendingIntent.getActivity(this, 0, tokenIntent, 0);
        }



        Intent stopIntent = new Intent(this, EventBroadcastReceiver.class);
        stopIntent.setAction("event_stop");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);

        Intent pauseIntent = new Intent(this, EventBroadcastReceiver.class);
        pauseIntent.setAction("event_pause");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);

        Intent resumeIntent = new Intent(this, EventBroadcastReceiver.class);
        resumeIntent.setAction("event_resume");
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(this, 0, resumeIntent, 0);

        Intent screenshotIntent = new Intent(this, EventBroadcastReceiver.class);
        screenshotIntent.setAction("event_screenshot_clicked");
        PendingIntent screenshotPendingIntent = PendingIntent.getBroadcast(this, 0, screenshotIntent, 0);

        Intent audioIntent = new Intent(this, EventBroadcastReceiver.class);
        audioIntent.setAction("event_audio_clicked");
        PendingIntent audioPendingIntent = PendingIntent.getBroadcast(this, 0, audioIntent, 0);

        Intent voiceIntent = new Intent(this, EventBroadcastReceiver.class);
        voiceIntent.setAction("event_voice_clicked");
        PendingIntent voicePendingIntent = PendingIntent.getBroadcast(this, 0, voiceIntent, 0);

        contentView.setOnClickPendingIntent(R.id.record_btn, recordPendingIntent);
        contentView.setOnClickPendingIntent(R.id.stop_btn, stopPendingIntent);
        contentView.setOnClickPendingIntent(R.id.pause_btn, pausePendingIntent);
        contentView.setOnClickPendingIntent(R.id.resume_btn, resumePendingIntent);
        contentView.setOnClickPendingIntent(R.id.screenshot_btn, screenshotPendingIntent);
        contentView.setOnClickPendingIntent(R.id.audio_btn, audioPendingIntent);
        contentView.setOnClickPendingIntent(R.id.voice_btn, voicePendingIntent);
        contentView.setOnClickPendingIntent(R.id.home_btn, homePendingIntent);
        contentView.setOnClickPendingIntent(R.id.close_btn, closePendingIntent);


        // While any manager records, only stop and one of pause or resume are shown; close and
        // every start button are hidden.
        if (isRecording()) {
            contentView.setViewVisibility(R.id.close_btn, View.GONE);

            contentView.setViewVisibility(R.id.audio_btn, View.GONE);
            contentView.setViewVisibility(R.id.voice_btn, View.GONE);
            contentView.setViewVisibility(R.id.screenshot_btn, View.GONE);
            contentView.setViewVisibility(R.id.record_btn, View.GONE);
            contentView.setViewVisibility(R.id.stop_btn, View.VISIBLE);

            // Pause shows only when none of the three managers reports paused; if any does, resume
            // shows instead.
            if (!screenCaptureManager.isPaused() && !audioCaptureManager.isPaused() && !voiceCaptureManager.isPaused()) {
                contentView.setViewVisibility(R.id.pause_btn, View.VISIBLE);
                contentView.setViewVisibility(R.id.resume_btn, View.GONE);
            } else {
                contentView.setViewVisibility(R.id.pause_btn, View.GONE);
                contentView.setViewVisibility(R.id.resume_btn, View.VISIBLE);
            }

        } else {

            // shouldShow indices follow the INTENT_TYPE_* values; index 3 is voice.
            if (MainActivity.shouldShow(INTENT_TYPE_AUDIO)) {
                // When idle, each start button depends on MainActivity.shouldShow for its type,
                // close is shown, and stop, pause and resume are hidden.
                contentView.setViewVisibility(R.id.audio_btn, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.audio_btn, View.GONE);
            }
            if (MainActivity.shouldShow(INTENT_TYPE_SCREENSHOT)) {
                contentView.setViewVisibility(R.id.screenshot_btn, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.screenshot_btn, View.GONE);
            }
            if (MainActivity.shouldShow(INTENT_TYPE_VIDEO)) {
                contentView.setViewVisibility(R.id.record_btn, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.record_btn, View.GONE);
            }
            if (MainActivity.shouldShow(3)) {
                contentView.setViewVisibility(R.id.voice_btn, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.voice_btn, View.GONE);
            }
            contentView.setViewVisibility(R.id.close_btn, View.VISIBLE);

            contentView.setViewVisibility(R.id.stop_btn, View.GONE);
            contentView.setViewVisibility(R.id.resume_btn, View.GONE);
            contentView.setViewVisibility(R.id.pause_btn, View.GONE);
        }

        // Tapping the notification body, outside the buttons, opens MainActivity.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, mainIntent,
                0);
        // The same RemoteViews is used as the normal, expanded and legacy content, so every size
        // shows the same buttons; setOnlyAlertOnce keeps repeated updates from alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_video)
                .setContentTitle("Recorder")
                .setContentText("Recording")
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(contentView)
                .setCustomBigContentView(contentView)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setContent(contentView)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVibrate(null)
                .build();
    }

    /**
     * True when any of the three managers is recording; it needs the managers created in
     * onStartCommand.
     */
    public boolean isRecording() {
        return screenCaptureManager.isRecording() || audioCaptureManager.isRecording() || voiceCaptureManager.isRecording();
    }

    /**
     * True when any of the three managers is paused, with the same precondition as isRecording.
     */
    public boolean isPaused() {
        return screenCaptureManager.isPaused() || audioCaptureManager.isPaused() || voiceCaptureManager.isPaused();
    }

    /**
     * Posts a freshly built notification under NOTIFICATION_ID, replacing the foreground
     * notification in place.
     */
    private void updateNotification() {
        Log.d(TAG, "updateNotification");
        NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFICATION_ID, getNotification());
    }


    /**
     * Runs on every notification build; on API 26 and above, creating a channel with an existing
     * id does not add a second channel, and below API 26 nothing is created.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Recorder", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableVibration(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    /**
     * getService is package-private, so only classes in this package can get the service instance
     * from the binder.
     */
    public class LocalBinder extends Binder {
        RecorderService getService() {
            return RecorderService.this;
        }
    }

    /**
     * A second call finds mediaProjection null and only logs.
     */
    public void destroyMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(mMediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        Log.i(TAG, "MediaProjection Stopped");
    }

    private MediaProjectionCallback mMediaProjectionCallback;

    /**
     * onStop is empty, so a projection stopped from outside leaves mediaProjection set until
     * destroyMediaProjection runs.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
        }
    }

    /**
     * With camera permission, shows the camera overlay unless a CameraView model already exists,
     * so repeated clicks don't add a second camera view. Without it, requests the permission and
     * calls itself again once it is granted.
     */
    @Override
    public void onWebcamClicked() {
        if (Utils.granted(this, Manifest.permission.CAMERA)) {
            if (overlayController.getViewModel(CameraView.class.getSimpleName()) == null) {
                overlayController.show(CameraView.class.getSimpleName());
            }
        } else {
            PermissionsReuquestActivity.request(this, new String[]{Manifest.permission.CAMERA},
                    (permissions, grantResults) -> {
                        // Index 0 is CAMERA, the only permission requested here.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            onWebcamClicked();
                        } else {
                            Toast.makeText(RecorderService.this, "Permission required", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Starts audio recording directly, without the projection consent path that INTENT_TYPE_AUDIO
     * takes through onActivityResult.
     */
    @Override
    public void onAudioClicked() {
        overlayController.hide(ShaderView.class.getSimpleName());
        audioCaptureManager.recordAudio();
        updateNotification();
    }

    /**
     * Hides the shader overlay, starts voice recording and refreshes the notification buttons.
     */
    @Override
    public void onVoiceClicked() {
        overlayController.hide(ShaderView.class.getSimpleName());
        voiceCaptureManager.startRecording();
        updateNotification();
    }

    /**
     * Logs an analytics event, then requests storage, audio and camera permissions in one request.
     * Only the first result, write storage, decides whether recording goes on.
     */
    @Override
    public void onRecordClicked() {
        FirebaseAnalytics.getInstance(this).logEvent("screen_share_clicked", null);
        PermissionsReuquestActivity.request(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                },
                (permissions, grantResults) -> {
                    if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(RecorderService.this, "Can't record without storage permission", Toast.LENGTH_SHORT).show();
                        ActionsBroadcastReceiver.getInstance(this).broadcast("event_permission_denied",
                                false);
                    } else {
                        // The free-space check runs after the permission grant. Refusing here
                        // sends the denied broadcast too, which shows the toolbar again.
                        if (Utils.getBytesAvailable(this) < LOW_STORAGE_BYTES) {
                            Toast.makeText(RecorderService.this, "Can't record, Low storage", Toast.LENGTH_SHORT).show();
                            ActionsBroadcastReceiver.getInstance(this).broadcast("event_permission_denied",
                                    false);
                            return;
                        }
                        overlayController.hide(ShaderView.class.getSimpleName());
                        screenCaptureManager.startRecording();

                        // The camera overlay opens automatically only when webcam_enabled (default
                        // true) and webcam_start_automatically (default false) are both on, camera
                        // permission is held, and no CameraView model already exists.
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("webcam_enabled", true) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("webcam_start_automatically", false) && Utils.granted(this, Manifest.permission.CAMERA)) {
                            if (overlayController.getViewModel(CameraView.class.getSimpleName()) == null) {
                                overlayController.show(CameraView.class.getSimpleName());
                            }
                        }
                    }
                });
    }

    /**
     * Refreshes the buttons and starts listening for shakes, which onStopClicked stops again.
     */
    @Override
    public void onRecordStarted() {
        updateNotification();
        shakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
    }

    public ScreenCaptureManager getScreenCaptureManager() {
        return screenCaptureManager;
    }

    public AudioCaptureManager getAudioCaptureManager() {
        return audioCaptureManager;
    }

    public VoiceCaptureManager getVoiceCaptureManager() {
        return voiceCaptureManager;
    }

    /**
     * Stops the first manager that is recording, checked in the order screen, audio, voice, and
     * remembers the matching navigation tab; if none is recording, itemId stays 0. Only the screen
     * branch also hides the camera overlay. Afterwards the toolbar is told about the stop and
     * minimized, and the home activity opens with itemId.
     */
    @Override
    public void onStopClicked() {
        shakeDetector.stop();
        int itemId = 0;
        if (screenCaptureManager.isRecording()) {
            screenCaptureManager.finishRecording();
            itemId = R.id.navigation_videos;
            overlayController.hide(CameraView.class.getSimpleName());

        } else if (audioCaptureManager.isRecording()) {
            audioCaptureManager.stopRecord();
            itemId = R.id.navigation_audio;

        } else if (voiceCaptureManager.isRecording()) {
            voiceCaptureManager.stopRecording();
            itemId = R.id.navigation_voice;
        }
        updateNotification();
        overlayController.hide(ShaderView.class.getSimpleName());
        // The toolbar is updated only when its view model exists.
        if(overlayController.getViewModel(ToolbarView.class.getSimpleName()) != null) {
            ((ToolbarView) overlayController.getViewModel(ToolbarView.class.getSimpleName())).onStopClicked();
            ((ToolbarView) overlayController.getViewModel(ToolbarView.class.getSimpleName())).minimize();
        }
        Utils.openHomeActivity(this, itemId);
    }

    /**
     * Pauses the first recording manager in the same order as stop; if none is recording, only the
     * notification is refreshed.
     */
    @Override
    public void onPauseClicked() {
        if (screenCaptureManager.isRecording()) {
            screenCaptureManager.pauseRecord();

        } else if (audioCaptureManager.isRecording()) {
            audioCaptureManager.pauseRecord();

        } else if (voiceCaptureManager.isRecording()) {
            voiceCaptureManager.pause();
        }
        updateNotification();
    }

    /**
     * Resumes the first recording manager, checked in the order screen, audio, voice, and then
     * refreshes the notification.
     */
    @Override
    public void onResumeClicked() {
        if (screenCaptureManager.isRecording()) {
            screenCaptureManager.resumeRecord();

        } else if (audioCaptureManager.isRecording()) {
            audioCaptureManager.resumeRecord();

        } else if (voiceCaptureManager.isRecording()) {
            voiceCaptureManager.resume();
        }
        updateNotification();
    }

    /**
     * Only finishService runs here; the teardown happens in onDestroy.
     */
    @Override
    public void onCloseClicked() {
        finishService();
    }

    /**
     * Takes the screenshot directly, without the consent path that INTENT_TYPE_SCREENSHOT takes
     * through onActivityResult.
     */
    @Override
    public void onScreenshotClicked() {

        overlayController.hide(ShaderView.class.getSimpleName());
        screenshotManager.takeScreenshot();
    }

    /**
     * Ignored unless some manager is recording and shake_enable (default true) is on; otherwise
     * the device vibrates and recording stops as if stop had been clicked.
     */
    @Override
    public void hearShake() {
        if (!(screenCaptureManager.isRecording() || voiceCaptureManager.isRecording() || audioCaptureManager.isRecording())) {
            return;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shake_enable", true)){
            return;
        }
        Utils.vibrate(this);
        //stop
        onStopClicked();

    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // overlayController is null before the first start and after destroy, so the check skips
        // forwarding then.
        if (overlayController != null) {
            overlayController.onConfigurationChanged(newConfig);
        }
    }

    /**
     * As a static nested class it can be the target of the notification's PendingIntents without a
     * service instance; it forwards every received action with true, whereas the service's own
     * denied broadcasts pass false.
     */
    public static class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActionsBroadcastReceiver.getInstance(context).broadcast(intent.getAction(), true);
        }
    }
}
