package com.dratalix.recorder;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.util.Log;

import com.dratalix.recorder.ui.audio.AudioModel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the audio the device plays (Android 10 playback capture through the MediaProjection) to
 * a 16-bit PCM WAV file under the public Movies folder. The microphone is VoiceCaptureManager's.
 * Each stopped recording is added to the repository.
 */
public class AudioCaptureManager {
    private static final String TAG = "AudioCaptureManager";
    private static final int SAMPLE_RATE = 44100;
    /**
     * Size of the RIFF header written before the samples.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private RecorderService service;
    private AudioRecord audioRecord;
    private Thread captureThread;
    private volatile boolean isRecording;
    private volatile boolean isPaused;
    private File latestFile;

    public AudioCaptureManager(RecorderService recorderService) {
        this.service = recorderService;
    }

    /**
     * Without a projection this asks for screen-capture consent first, as ScreenshotManager does;
     * RecorderService.onActivityResult calls back here once it is granted.
     */
    public void recordAudio() {
        if (service.getMediaProjection() == null) {
            requestPermission();
            return;
        }
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(service.getMediaProjection())
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                .setAudioPlaybackCaptureConfig(config)
                .build();
        latestFile = new File(Utils.generateAudioPath("wav"));
        audioRecord.startRecording();
        isRecording = true;
        isPaused = false;
        captureThread = new Thread(this::writeSamples);
        captureThread.start();

        ActionsBroadcastReceiver.getInstance(service).broadcast("event_audio_started", false);
    }

    private void requestPermission() {
        Intent intent = new Intent(service, RecordingTokenActivity.class);
        intent.putExtra("intentType", RecorderService.INTENT_TYPE_AUDIO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /**
     * Runs on the capture thread until stopRecord. Samples read while paused are dropped, so the
     * file holds only the recorded parts.
     */
    private void writeSamples() {
        byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
        try (RandomAccessFile out = new RandomAccessFile(latestFile, "rw")) {
            out.setLength(0);
            out.write(new byte[WAV_HEADER_SIZE]);
            while (isRecording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0 && !isPaused) {
                    out.write(buffer, 0, read);
                }
            }
            writeWavHeader(out, (int) out.length() - WAV_HEADER_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "writeSamples: ", e);
        }
    }

    /**
     * Completes the RIFF header, all fields little-endian, once the data size is known.
     */
    private void writeWavHeader(RandomAccessFile out, int dataSize) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataSize));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
    }

    /**
     * Waits for the capture thread to complete the file before the row is added.
     */
    public void stopRecord() {
        isRecording = false;
        isPaused = false;
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        service.getRepository().insert(new AudioModel(System.currentTimeMillis(),
                "tmp - " + System.currentTimeMillis(), latestFile.getAbsolutePath(),
                Utils.getRandomColor(service)));
    }

    public void pauseRecord() {
        isPaused = true;
    }

    public void resumeRecord() {
        isPaused = false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPaused() {
        return isPaused;
    }
}
