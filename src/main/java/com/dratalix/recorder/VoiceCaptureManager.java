package com.dratalix.recorder;

import android.media.MediaRecorder;
import android.widget.Toast;

import com.dratalix.recorder.ui.voice.VoiceModel;

import java.io.File;
import java.io.IOException;

/**
 * Records microphone audio to AAC in MPEG-4 under the public Movies folder. Each stopped recording
 * is added to the repository.
 */
public class VoiceCaptureManager {

    private RecorderService service;
    private MediaRecorder recorder;
    private boolean isRecording;
    private boolean isPaused;
    private File latestFile;

    public VoiceCaptureManager(RecorderService recorderService) {
        this.isRecording = false;
        this.isPaused = false;
        this.service = recorderService;
    }

    /**
     * MediaRecorder needs this order: source, output format, encoder settings, output file,
     * prepare, start. A new recorder is created for every recording.
     */
    public void startRecording() {
        recorder = new MediaRecorder();
        latestFile = new File(Utils.generateAudioPath("mp4"));

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(latestFile.getAbsolutePath());

        try {
            recorder.prepare();
        } catch (IOException e) {
            // The output cannot be written: the recorder is freed, nothing starts, and the toolbar
            // comes back as on a refusal.
            e.printStackTrace();
            recorder.release();
            Toast.makeText(service, service.getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
            ActionsBroadcastReceiver.getInstance(service).broadcast("event_permission_denied", false);
            return;
        }

        recorder.start();
        isRecording = true;
        isPaused = false;

        ActionsBroadcastReceiver.getInstance(service).broadcast("event_voice_started", false);
    }

    /**
     * The recorder is released here, so it cannot be restarted until startRecording creates a new
     * one. The entry is named "tmp - " plus the current millis. stop() throws when no audio was
     * captured yet; then the recorder is released all the same and the empty file is not listed.
     */
    public void stopRecording() {
        boolean captured = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            captured = false;
            latestFile.delete();
        }
        recorder.reset();
        recorder.release();
        isRecording = false;
        isPaused = false;
        if (captured)
            service.getRepository().insert(new VoiceModel(System.currentTimeMillis(), "tmp - "+System.currentTimeMillis(),
                latestFile.getAbsolutePath(), "", "", "", "", Utils.getRandomColor(service)));
    }

    /**
     * MediaRecorder pause and resume need Android N or later.
     */
    public void pause() {
        recorder.pause();
        isPaused = true;
    }

    public void resume() {
        recorder.resume();
        isPaused = false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPaused() {
        return isPaused;
    }
}
