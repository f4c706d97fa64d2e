/*
 * Records the screen to a video file by mirroring the media projection into a MediaRecorder
 * surface, then registers the finished file with MediaStore and the app repository. startRecording
 * prepares a fresh recorder and creates the virtual display. The recorder is started only when the
 * TimerManager countdown ends, and that is also when isRecording becomes true. Resolution,
 * bitrate, frame rate, orientation and audio are all read from default shared preferences at
 * prepare time. finishRecording stops and resets the recorder, saves the video and releases the
 * display; pause and resume act on the same recorder and need it to be recording.
 */
package com.dratalix.recorder;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratalix.recorder.ui.Constants;
import com.dratalix.recorder.ui.videos.VideoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenCaptureManager {
    private static final String TAG = "ScreenCaptureManager";
    private RecorderService recorderService;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    /**
     * Screen size taken once in the constructor; getVideoSize swaps width and height for landscape
     * instead of measuring the screen again.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Set true only after mediaRecorder.start succeeds in the countdown callback, and cleared by
     * finishRecording on both its success and failure paths.
     */
    private boolean isRecording = false;
    private boolean isPaused = false;
    /**
     * Output file of the current recording, replaced on each initRecorder call; saveVideoToDb
     * reads it after stop, so it must still name the file just recorded.
     */
    File videoFile;
    private SharedPreferences preferences;

    public ScreenCaptureManager(RecorderService recorderService) {
        this.recorderService = recorderService;
        int[] size = Utils.getScreenSize(recorderService);
        this.displayWidth = size[0];
        this.displayHeight = size[1];
        preferences = PreferenceManager.getDefaultSharedPreferences(recorderService);
    }

    /**
     * Builds the display that feeds the recorder's surface at the size from getVideoSize. If
     * mediaRecorder is null it is prepared first, because its surface is only valid after prepare.
     * Any failure from the projection opens the token activity and returns null; shareScreen then
     * skips the countdown.
     */
    private VirtualDisplay createVirtualDisplay() {
        Log.d(TAG, "createVirtualDisplay");
        if (mediaRecorder == null) {
            initRecorder();
        }
        int[] size = getVideoSize();
        try {
            return recorderService.getMediaProjection().createVirtualDisplay("MainActivity",
                    size[0], size[1], Utils.getScreenDensity(recorderService),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
        } catch (Exception e) {
            requestPermission();
            return null;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Creates and prepares a new MediaRecorder for a fresh output path. The audio branch applies a
     * CamcorderProfile, so audio settings come from the profile while video frame rate, bitrate
     * and size are overridden from preferences. The video-only branch sets the format, rate, size,
     * bitrate and the profile's codec one by one. Sources must be set before setProfile or
     * setOutputFormat, and prepare must come last. If the folder cannot be made, the method
     * returns with an unprepared recorder and videoFile unchanged. An IOException from prepare is
     * only logged.
     */
    private void initRecorder() {
        Log.d(TAG, "initRecorder");
        // The previous recording's recorder is freed before it is replaced.
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = new MediaRecorder();

        String videosPath = Utils.generateVideosPath(recorderService);
        if (videosPath == null) {
            Toast.makeText(recorderService, "Error while creating folder", Toast.LENGTH_SHORT).show();
            return;
        }
        videoFile = new File(videosPath);

        try {
            int[] size = getVideoSize();
            boolean audioEnabled = preferences.getBoolean("audio",true);
            CamcorderProfile profile = CamcorderProfile.get(getCamcorderProfile());
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            // Audio is recorded only when the "audio" preference is on (default true) and
            // RECORD_AUDIO is granted; otherwise no audio source is set.
            if (audioEnabled && Utils.granted(recorderService, Manifest.permission.RECORD_AUDIO)) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                profile.videoFrameRate = getFrameRate();
                profile.videoBitRate = getBitrate();
                profile.videoFrameWidth = size[0];
                profile.videoFrameHeight = size[1];
                mediaRecorder.setProfile(profile);
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoFrameRate(getFrameRate());
                mediaRecorder.setVideoSize(size[0], size[1]);
                mediaRecorder.setVideoEncodingBitRate(getBitrate());
                mediaRecorder.setVideoEncoder(profile.videoCodec);
            }
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the resolution preference to the highest available profile at or below it, stepping
     * down past each quality the device lacks. For example, RESOLUTION_1080p on a device without
     * QUALITY_1080P tries QUALITY_720P, then QUALITY_480P, then QUALITY_LOW. RESOLUTION_4k tries
     * QUALITY_HIGH first. A value matching none of the constants, or a device with none of the
     * checked profiles, ends at QUALITY_HIGH.
     */
    private int getCamcorderProfile() {
        String resolution = preferences.getString(Constants.RESOLUTION_KEY, Constants.RESOLUTION_720p);
        if (resolution.equals(Constants.RESOLUTION_4k) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
            return CamcorderProfile.QUALITY_HIGH;
        if ((resolution.equals(Constants.RESOLUTION_2k) || resolution.equals(Constants.RESOLUTION_4k)) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
            return CamcorderProfile.QUALITY_2160P;
        if ((resolution.equals(Constants.RESOLUTION_1080p) || resolution.equals(Constants.RESOLUTION_2k) || resolution.equals(Constants.RESOLUTION_4k)) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            return CamcorderProfile.QUALITY_1080P;
        if ((resolution.equals(Constants.RESOLUTION_720p) || resolution.equals(Constants.RESOLUTION_1080p) || resolution.equals(Constants.RESOLUTION_2k) || resolution.equals(Constants.RESOLUTION_4k)) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            return CamcorderProfile.QUALITY_720P;
        if ((resolution.equals(Constants.RESOLUTION_480p) || resolution.equals(Constants.RESOLUTION_720p) || resolution.equals(Constants.RESOLUTION_1080p) || resolution.equals(Constants.RESOLUTION_2k) || resolution.equals(Constants.RESOLUTION_4k)) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            return CamcorderProfile.QUALITY_480P;
        if ((resolution.equals(Constants.RESOLUTION_480p) || resolution.equals(Constants.RESOLUTION_720p) || resolution.equals(Constants.RESOLUTION_1080p) || resolution.equals(Constants.RESOLUTION_2k) || resolution.equals(Constants.RESOLUTION_4k)) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW))
            return CamcorderProfile.QUALITY_LOW;
        return CamcorderProfile.QUALITY_HIGH;
    }

    /**
     * Converts the bitrate preference to bits per second. For example, BITRATE_12 gives 12 *
     * 1000000 = 12000000. An unrecognised value keeps the 8 Mbps default.
     */
    private int getBitrate() {
        String bitrate = preferences.getString(Constants.BITRATE_KEY, Constants.BITRATE_8);
        int mbps = 8;
        if (bitrate.equals(Constants.BITRATE_16)) mbps = 16;
        else if (bitrate.equals(Constants.BITRATE_14)) mbps = 14;
        else if (bitrate.equals(Constants.BITRATE_12)) mbps = 12;
        else if (bitrate.equals(Constants.BITRATE_10)) mbps = 10;
        else if (bitrate.equals(Constants.BITRATE_8)) mbps = 8;
        else if (bitrate.equals(Constants.BITRATE_6)) mbps = 6;
        else if (bitrate.equals(Constants.BITRATE_4)) mbps = 4;
        else if (bitrate.equals(Constants.BITRATE_2)) mbps = 2;
        return mbps * 1000000;
    }

    /**
     * Maps the frame-rate preference to frames per second; an unrecognised value also gives 25,
     * the same as the default.
     */
    private int getFrameRate() {
        String fps = preferences.getString(Constants.FPS_KEY, Constants.FPS_25);
        if (fps.equals(Constants.FPS_15)) return 15;
        if (fps.equals(Constants.FPS_20)) return 20;
        if (fps.equals(Constants.FPS_25)) return 25;
        if (fps.equals(Constants.FPS_30)) return 30;
        if (fps.equals(Constants.FPS_48)) return 48;
        if (fps.equals(Constants.FPS_50)) return 50;
        if (fps.equals(Constants.FPS_60)) return 60;
        return 25;
    }

    /**
     * Releasing the display stops frames reaching the recorder surface; if no display was ever
     * created, nothing happens.
     */
    public void stopScreenSharing() {
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
    }

    /**
     * A new recorder is prepared on every start, releasing the previous one, before the display is
     * created on its surface; createVirtualDisplay then finds mediaRecorder non-null and does not
     * prepare again.
     */
    public void startRecording() {
        initRecorder();
        shareScreen();
    }

    /**
     * Pauses the same recorder that finishRecording later stops, so after resumeRecord the
     * recording continues in one file.
     */
    public void pauseRecord() {
        Log.d(TAG, "pauseRecord: ");
        isPaused = true;
        mediaRecorder.pause();
    }

    public void resumeRecord() {
        Log.d(TAG, "resumeRecord: ");
        isPaused = false;
        mediaRecorder.resume();
    }

    /**
     * stop() throws if the recorder never received data. In that case isRecording is cleared and
     * the display released, and the save is skipped.
     */
    public void finishRecording() {
        Log.d(TAG, "Stopping Recording: " + videoFile);
        try {
            //Stop Recording
            mediaRecorder.stop();
            // reset returns the recorder to its idle state, so initRecorder can release it on the
            // next start.
            mediaRecorder.reset();

            // Saving runs after stop, so the file is complete when the thumbnail and duration are
            // read from it.
            saveVideoToDb();

            stopScreenSharing();

            isRecording = false;
            recorderService.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        } catch (Exception e) {
            stopScreenSharing();
            isRecording = false;
        }
    }


    /**
     * Without a projection, this opens the token activity and does nothing else, so no analytics
     * event is logged. With a projection, it creates the display and runs a TimerManager
     * countdown. onEnded starts the recorder, broadcasts event_record_started and sets the flags.
     * onCanceled broadcasts event_permission_denied and leaves the prepared recorder unstarted.
     * The analytics event is logged whenever a projection exists, even if the display could not be
     * made.
     */
    public void shareScreen() {
        Log.d(TAG, "shareScreen: ");
        if (recorderService.getMediaProjection() == null) {
            requestPermission();
            return;
        }
        virtualDisplay = createVirtualDisplay();
        if (virtualDisplay != null) {
            TimerManager timerManager = new TimerManager(recorderService);
            timerManager.startTimer(new TimerManager.TimerListener() {
                @Override
                public void onEnded() {
                    try {
                        Log.d(TAG, "onEnded: ");
                        mediaRecorder.start();
                        //Send Broadcast that recording has started
                        ActionsBroadcastReceiver.getInstance(recorderService).broadcast("event_record_started", false);
                        isRecording = true;
                        isPaused = false;
                    } catch (Exception e) {
                        // If start fails, isRecording stays false and only a toast is shown.
                        Toast.makeText(recorderService, recorderService.getString(R.string.something_is_wrong), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCanceled() {
                    Log.d(TAG, "onCanceled: ");
                    ActionsBroadcastReceiver.getInstance(recorderService).broadcast("event_permission_denied", false);
                }
            });
        }
        FirebaseAnalytics.getInstance(recorderService).logEvent("screen_share_started", null);
    }

    /**
     * Starts RecordingTokenActivity from the service context, which needs FLAG_ACTIVITY_NEW_TASK
     * because a service has no task of its own.
     */
    private void requestPermission() {
        Intent intent = new Intent(recorderService, RecordingTokenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        recorderService.startActivity(intent);
    }

    /**
     * Writes a mini thumbnail as PNG into the app's files directory under the video's file name.
     * It then inserts the video into MediaStore and adds a VideoModel to the repository with the
     * MediaStore URI, formatted duration and thumbnail path. PNG is lossless, so the quality value
     * 20 has no effect.
     */
    private void saveVideoToDb() {
        Log.d(TAG, "saveVideoToDb");
        Bitmap b = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        File thumbFile = new File(recorderService.getFilesDir(), videoFile.getName());
        try (FileOutputStream out = new FileOutputStream(thumbFile)) {
            b.compress(Bitmap.CompressFormat.PNG, 20, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues(4);
        // Divided by 1000 because DATE_ADDED is stored in seconds, not milliseconds.
        long createDate = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Video.Media.DATE_ADDED, createDate);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        Uri uri = recorderService.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        recorderService.getRepository().insert(new VideoModel(System.currentTimeMillis(),
                Utils.formatFileName(System.currentTimeMillis()), videoFile.getAbsolutePath(),
                uri.toString(), "", Utils.getVideoDurationFormatted(recorderService, videoFile),
                thumbFile.getAbsolutePath(), ""));
    }

    /**
     * Returns width and height for the chosen orientation: portrait keeps the stored size,
     * landscape swaps it, and auto follows the current configuration. For a stored size of 1080 by
     * 2340, landscape or auto in a landscape configuration gives 2340 by 1080.
     */
    public int[] getVideoSize() {

        int[] size = new int[2];
        String orientation = preferences.getString(Constants.ORIENTATION_KEY, Constants.ORIENTATION_AUTO);
        if (TextUtils.equals(orientation, Constants.ORIENTATION_PORTRAIT)) {
            size[0] = displayWidth;
            size[1] = displayHeight;
        } else if (TextUtils.equals(orientation, Constants.ORIENTATION_LANDSCAPE)) {
            size[0] = displayHeight;
            size[1] = displayWidth;
        } else {
            int screenOrientation = recorderService.getResources().getConfiguration().orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                size[0] = displayHeight;
                size[1] = displayWidth;

            } else {
                size[0] = displayWidth;
                size[1] = displayHeight;
            }
        }
        Log.d(TAG, "getVideoSize: " + size[0] + ", " + size[1]);
        return size;
    }
}
