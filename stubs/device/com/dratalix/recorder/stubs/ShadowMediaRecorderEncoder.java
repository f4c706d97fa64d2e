// Stand-in (a Robolectric shadow) for android.media.MediaRecorder's encoder: Robolectric's
// ShadowMediaRecorder only tracks settings. This one opens the output file on prepare, as a device
// does, and records: video frames posted to its input surface (an ImageReader's, sampled at the
// frame rate, JPEG-encoded) and microphone samples read through AudioRecord, written in time order
// to the output file, with no container. On stop it ends the file with its length, which
// MediaDecoder reads, and describes the recording to ShadowMediaMetadataRetriever (size, frames).
package com.dratalix.recorder.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderEncoder extends ShadowMediaRecorder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::encodeTick;
    private boolean hasAudio;
    private boolean hasVideo;
    private ImageReader input;
    private Bitmap inputFrame;
    private AudioRecord microphone;
    private OutputStream output;
    private final Map<Long, Bitmap> frames = new LinkedHashMap<>();
    private long mediaTimeUs;
    private long bytesWritten;
    private boolean paused;

    @Override
    @Implementation
    protected void setAudioSource(int source) {
        super.setAudioSource(source);
        hasAudio = true;
    }

    @Override
    @Implementation
    protected void setVideoSource(int source) {
        super.setVideoSource(source);
        // A camera video source leaves this recorder with no video at all, whereas MediaRecorder
        // records the camera for VideoSource.CAMERA; only SURFACE gives frames here.
        hasVideo = source == MediaRecorder.VideoSource.SURFACE;
    }

    /** As on a device, prepare opens the output file, and fails with its IOException. */
    @Override
    @Implementation
    protected void prepare() {
        if (getOutputPath() != null) {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw ShadowMediaRecorderEncoder.<RuntimeException>rethrow(e);
            }
        }
        super.prepare();
    }

    /** Throws a checked exception where the shadowed method declares it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }

    /** The encoder's input queue; what is drawn into it becomes the next frame. */
    @Override
    @Implementation
    protected Surface getSurface() {
        if (!hasVideo) {
            throw new IllegalStateException(
                    "getSurface can only be called when setVideoSource is set to SURFACE");
        }
        if (getState() != STATE_PREPARED && getState() != STATE_RECORDING) {
            throw new IllegalStateException(
                    "getSurface must be called after prepare() and before stop()");
        }
        if (input == null) {
            // One image: Robolectric's native reader hands out its last buffer again and again, so
            // a reader allowed more never finds its queue empty.
            input = ImageReader.newInstance(getVideoWidth(), getVideoHeight(),
                    PixelFormat.RGBA_8888, 1);
            input.setOnImageAvailableListener(this::takeInput, handler);
        }
        return input.getSurface();
    }

    private void takeInput(ImageReader reader) {
        try (Image image = reader.acquireNextImage()) {
            if (image == null) {
                return;
            }
            // A new bitmap each time: frames already encoded keep theirs.
            Image.Plane plane = image.getPlanes()[0];
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            inputFrame = rows.getWidth() == image.getWidth() ? rows
                    : Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight());
        }
    }

    @Override
    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in an invalid state: " + getState());
        }
        try {
            output = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                    : new FileOutputStream(getOutputFileDescriptor());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (hasAudio) {
            int rate = sampleRate();
            int mono = AudioFormat.CHANNEL_IN_MONO;
            int pcm16 = AudioFormat.ENCODING_PCM_16BIT;
            // Audio is always taken as mono 16-bit PCM and written uncompressed, ignoring the
            // audio channel count and audio encoder that were set, which MediaRecorder honours.
            microphone = new AudioRecord(getAudioSource(), rate, mono, pcm16,
                    AudioRecord.getMinBufferSize(rate, mono, pcm16));
            microphone.startRecording();
        }
        super.start();
        handler.postDelayed(tick, frameMillis());
    }

    /** One frame period: the current input frame and the period's microphone samples. */
    private void encodeTick() {
        if (!paused) {
            try {
                if (hasVideo && inputFrame != null) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    inputFrame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                    write(jpeg.toByteArray(), jpeg.size());
                    frames.put(mediaTimeUs, inputFrame);
                }
                if (microphone != null) {
                    byte[] pcm = new byte[(int) ((long) sampleRate() * frameMillis() / 1000) * 2];
                    int read = microphone.read(pcm, 0, pcm.length);
                    if (read > 0) {
                        write(pcm, read);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mediaTimeUs += frameMillis() * 1000;
        }
        handler.postDelayed(tick, frameMillis());
    }

    private void write(byte[] data, int length) throws IOException {
        output.write(data, 0, length);
        bytesWritten += length;
    }

    @Implementation
    protected void pause() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("pause called in an invalid state: " + getState());
        }
        paused = true;
    }

    @Implementation
    protected void resume() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("resume called in an invalid state: " + getState());
        }
        paused = false;
    }

    /** As on a device, stop throws when nothing was recorded. */
    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in an invalid state: " + getState());
        }
        if (bytesWritten > 0) {
            writeLength();
        }
        closeSources();
        super.stop();
        if (bytesWritten == 0) {
            throw new RuntimeException("stop failed: no audio or video data was received");
        }
        describeRecording();
    }

    /** The trailer: MediaDecoder.LENGTH_TAG, then the recorded milliseconds. */
    private void writeLength() {
        try {
            output.write(ByteBuffer.allocate(12).put(MediaDecoder.LENGTH_TAG)
                    .putLong(mediaTimeUs / 1000).array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void describeRecording() {
        DataSource source = getOutputPath() != null ? DataSource.toDataSource(getOutputPath())
                : DataSource.toDataSource(getOutputFileDescriptor());
        // The MIME type here depends only on whether video was recorded, not on the output format
        // that was set (for example THREE_GPP), which on a device decides the container a
        // retriever reports.
        describe(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                hasVideo ? "video/mp4" : "audio/mp4");
        if (hasAudio) {
            describe(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        if (hasVideo && !frames.isEmpty()) {
            describe(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            describe(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, getVideoWidth());
            describe(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, getVideoHeight());
            describe(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frames.size());
            for (Map.Entry<Long, Bitmap> frame : frames.entrySet()) {
                ShadowMediaMetadataRetriever.addFrame(source, frame.getKey(), frame.getValue());
            }
        }
    }

    private static void describe(DataSource source, int key, Object value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, String.valueOf(value));
    }

    private void closeSources() {
        handler.removeCallbacks(tick);
        if (microphone != null) {
            microphone.stop();
            microphone.release();
            microphone = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            output = null;
        }
    }

    @Override
    @Implementation
    protected void reset() {
        closeSources();
        if (input != null) {
            input.close();
            input = null;
        }
        inputFrame = null;
        frames.clear();
        mediaTimeUs = 0;
        bytesWritten = 0;
        paused = false;
        hasAudio = false;
        hasVideo = false;
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        reset();
        super.release();
    }

    private int sampleRate() {
        return getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
    }

    private long frameMillis() {
        return 1000 / (getVideoFrameRate() > 0 ? getVideoFrameRate() : 30);
    }
}
