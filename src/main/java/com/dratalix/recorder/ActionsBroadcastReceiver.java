package com.dratalix.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event bus between the service, the overlays and the notification. Each event, named
 * by the string its sender passes, is handed to every registered listener on the main thread,
 * after the sender's current code has finished, as a broadcast is: events arrive in the order
 * sent.
 */
public class ActionsBroadcastReceiver {
    private static ActionsBroadcastReceiver instance;

    private final Context context;
    /**
     * Copy-on-write, so a listener may register or unregister while an event is being handed out.
     */
    private final List<onEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActionsBroadcastReceiver(Context context) {
        this.context = context;
    }

    /**
     * One instance per application.
     */
    public static synchronized ActionsBroadcastReceiver getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ActionsBroadcastReceiver(application);
        }
        return instance;
    }

    public void register(onEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(onEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * fromNotification is true only for taps on the notification's buttons. Such a tap also closes
     * the notification shade, so that a capture started from it does not capture the shade.
     */
    public void broadcast(String event, boolean fromNotification) {
        if (fromNotification) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        mainHandler.post(() -> dispatch(event));
    }

    private void dispatch(String event) {
        for (onEventListener listener : listeners) {
            switch (event) {
                case "event_record_clicked": listener.onRecordClicked(); break;
                case "event_record_started": listener.onRecordStarted(); break;
                case "event_stop": listener.onStopClicked(); break;
                case "event_pause": listener.onPauseClicked(); break;
                case "event_resume": listener.onResumeClicked(); break;
                case "event_screenshot_clicked": listener.onScreenshotClicked(); break;
                case "event_screenshot_finished": listener.onScreenshotFinished(); break;
                case "event_audio_clicked": listener.onAudioClicked(); break;
                case "event_audio_started": listener.onAudioStarted(); break;
                case "event_voice_clicked": listener.onVoiceClicked(); break;
                case "event_voice_started": listener.onVoiceStarted(); break;
                case "event_webcam_clicked": listener.onWebcamClicked(); break;
                case "event_webcam_dismissed": listener.onWebcamDismissed(); break;
                case "event_home_clicked": listener.onHomeClicked(); break;
                case "event_close_clicked": listener.onCloseClicked(); break;
                case "event_permission_denied": listener.onPermissionsDenied(); break;
                default: break;
            }
        }
    }

    /**
     * One method per event. Each has an empty default, so a listener overrides only the events it
     * reacts to.
     */
    public interface onEventListener {
        default void onRecordClicked() { }

        default void onRecordStarted() { }

        default void onStopClicked() { }

        default void onPauseClicked() { }

        default void onResumeClicked() { }

        default void onScreenshotClicked() { }

        default void onScreenshotFinished() { }

        default void onAudioClicked() { }

        default void onAudioStarted() { }

        default void onVoiceClicked() { }

        default void onVoiceStarted() { }

        default void onWebcamClicked() { }

        default void onWebcamDismissed() { }

        default void onHomeClicked() { }

        default void onCloseClicked() { }

        default void onPermissionsDenied() { }
    }
}
