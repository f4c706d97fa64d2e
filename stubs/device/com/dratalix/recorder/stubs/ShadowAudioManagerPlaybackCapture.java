// Stand-in (a Robolectric shadow) for android.media.AudioManager's link to the audio service, for
// playback capture: Robolectric's ShadowAudioManager has no service behind the static audio-policy
// registration that AudioRecord.Builder.setAudioPlaybackCaptureConfig uses. This registers a policy
// that carries a projection allowed to capture audio, and feeds the records it creates from
// PlaybackCaptureSource.
package com.dratalix.recorder.stubs;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSourceProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

@Implements(AudioManager.class)
public class ShadowAudioManagerPlaybackCapture extends ShadowAudioManager {
    /** As the audio service: only a projection allowed to capture audio may register. */
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) throws RemoteException {
        if (policy == null) {
            throw new IllegalArgumentException("Illegal null AudioPolicy argument");
        }
        MediaProjection projection = policy.getMediaProjection();
        if (projection == null || !projection.getProjection().canProjectAudio()) {
            return AudioManager.ERROR;
        }
        policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
        feedRemoteSubmixRecords();
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        policy.setRegistration(null);
    }

    /**
     * A policy's capture records read the remote submix. Those get PlaybackCaptureSource; every
     * other record keeps the source it had (the default, or a test's).
     */
    private static void feedRemoteSubmixRecords() {
        AtomicReference<AudioRecordSourceProvider> current = ReflectionHelpers.getStaticField(
                ShadowAudioRecord.class, "audioRecordSourceProvider");
        AudioRecordSourceProvider other = current.get();
        if (other instanceof RemoteSubmixProvider) {
            return;
        }
        ShadowAudioRecord.setSourceProvider(new RemoteSubmixProvider(other));
    }

    private static final class RemoteSubmixProvider implements AudioRecordSourceProvider {
        private final AudioRecordSourceProvider other;
        private final Map<AudioRecord, AudioRecordSource> sources = new WeakHashMap<>();

        RemoteSubmixProvider(AudioRecordSourceProvider other) {
            this.other = other;
        }

        @Override
        public synchronized AudioRecordSource get(AudioRecord record) {
            if (record.getAudioSource() != MediaRecorder.AudioSource.REMOTE_SUBMIX) {
                return other.get(record);
            }
            return sources.computeIfAbsent(record, PlaybackCaptureSource::new);
        }
    }
}
