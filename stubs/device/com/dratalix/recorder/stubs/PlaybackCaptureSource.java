// Stand-in, part of the Robolectric shadow ShadowAudioManagerPlaybackCapture: replaces the audio
// the device plays, as playback capture reads it. Nothing plays on this host, so it is silence,
// delivered in real time at the record's rate: a blocking read waits until that much has played.
package com.dratalix.recorder.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

import java.util.Arrays;

final class PlaybackCaptureSource implements AudioRecordSource {
    private final int frameBytes;
    private final long bytesPerSecond;
    private long startNanos = -1;
    private long delivered;

    PlaybackCaptureSource(AudioRecord record) {
        frameBytes = record.getChannelCount()
                * AudioFormat.getBytesPerSample(record.getAudioFormat());
        bytesPerSecond = (long) record.getSampleRate() * frameBytes;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
            boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        long owed = (System.nanoTime() - startNanos) * bytesPerSecond / 1_000_000_000L - delivered;
        if (isBlocking && owed < sizeInBytes) {
            // Real time, not Robolectric's clock: the reading thread is not the main looper's.
            try {
                Thread.sleep((sizeInBytes - owed) * 1000 / bytesPerSecond + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            owed = sizeInBytes;
        }
        int length = (int) Math.min(sizeInBytes, Math.max(0, owed));
        length -= length % frameBytes;
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + length, (byte) 0);
        delivered += length;
        return length;
    }
}
