/*
 * Captures one still of the screen through the media projection and saves it as an image file plus
 * a ScreenshotModel in the repository. takeScreenshot creates a virtual display that mirrors into
 * a one-image RGBA ImageReader. The first onImageAvailable callback detaches itself and, after
 * SCREENSHOT_DELAY, starts an ImageAsyncTask that copies the latest frame into a Bitmap in the
 * background. Back on the main thread, the bitmap is compressed with the format and quality from
 * preferences and event_screenshot_finished is broadcast. Without a projection, the token activity
 * is opened with the screenshot intent type instead.
 */
package com.dratalix.recorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.ui.Constants;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes one screenshot by mirroring the projection into an ImageReader, then saving the frame from
 * its callback. The display and the reader are released once the frame is read.
 */
public class ScreenshotManager implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "ScreenshotManager";
    /**
     * Milliseconds between the first frame arriving and the read; because the reader holds one
     * image, the frame read is the newest one after this wait.
     */
    private static final int SCREENSHOT_DELAY = 1500;

    private RecorderService recorderService;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    public ScreenshotManager(RecorderService recorderService) {
        this.recorderService = recorderService;
    }

    public void takeScreenshot() {
        Log.d(TAG, "takeScreenshot: ");
        if (recorderService.getMediaProjection() == null) {
            requestPermission();
            return;
        }
        virtualDisplay = createVirtualDisplay();
    }

    private VirtualDisplay createVirtualDisplay() {
        int[] size = Utils.getScreenSize(recorderService);
        // With maxImages set to 1, the reader keeps only the newest frame; a null handler makes
        // the listener run on the calling thread's looper.
        imageReader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 1);
        imageReader.setOnImageAvailableListener(this, null);
        try {
            return recorderService.getMediaProjection().createVirtualDisplay("MainActivity",
                    size[0], size[1], Utils.getScreenDensity(recorderService),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
        } catch (Exception e) {
            // The reader is closed here because no frame callback will come to close it.
            imageReader.close();
            requestPermission();
            return null;
        }
    }

    private void requestPermission() {
        Intent intent = new Intent(recorderService, RecordingTokenActivity.class);
        // The extra marks this request as a screenshot; the video path's request sends no such
        // extra.
        intent.putExtra("intentType", RecorderService.INTENT_TYPE_SCREENSHOT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        recorderService.startActivity(intent);
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Log.d("AppLog", "onImageAvailable");
        // The first frame starts the one read; later screen changes take nothing.
        imageReader.setOnImageAvailableListener(null, null);
        // Copied to a local so the release in the callback acts on this screenshot's display even
        // if takeScreenshot runs again and replaces the field.
        VirtualDisplay display = virtualDisplay;
        // The no-argument Handler binds to the looper of the thread running this callback, so the
        // delayed task runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ImageAsyncTask(imageReader, Utils.getScreenSize(recorderService), bitmap -> {
                    display.release();
                    saveImageToFile(bitmap);
                    ActionsBroadcastReceiver.getInstance(recorderService).broadcast("event_screenshot_finished", false);
                }).execute();
            }
        }, SCREENSHOT_DELAY);
    }

    /**
     * JPEG is both the default and the fallback for values matching no constant.
     */
    private Bitmap.CompressFormat getCompressFormat() {
        String format = PreferenceManager.getDefaultSharedPreferences(recorderService).getString(Constants.SCREENSHOT_FORMAT_KEY, Constants.SCREENSHOT_FORMAT_JPEG);
        if (format.equals(Constants.SCREENSHOT_FORMAT_JPEG))
            return Bitmap.CompressFormat.JPEG;
        if (format.equals(Constants.SCREENSHOT_FORMAT_PNG))
            return Bitmap.CompressFormat.PNG;
        if (format.equals(Constants.SCREENSHOT_FORMAT_WEBP))
            return Bitmap.CompressFormat.WEBP;
        else
            return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Passed to Bitmap.compress, which takes 0 to 100; defaults to 90 and is ignored when the
     * format is PNG.
     */
    public int getQuality() {
        return PreferenceManager.getDefaultSharedPreferences(recorderService).getInt("screenshot_quality", 90);
    }

    /**
     * A null bitmap, which ImageAsyncTask passes when no frame was read, saves nothing. The image
     * is compressed fully into memory before the file is opened, then written in one call. The
     * repository row is added only if the write and flush succeed, and is named tmp- plus the
     * current time.
     */
    public void saveImageToFile(Bitmap bitmap) {
        if (bitmap != null) {
            File file = new File(Utils.generateImagesPath(recorderService));
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(getCompressFormat(), getQuality(), bos);
            byte[] bitmapData = bos.toByteArray();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(bitmapData);
                fos.flush();
                recorderService.getRepository().insert(new ScreenshotModel(System.currentTimeMillis(),
                        "tmp-" + System.currentTimeMillis(), file.getAbsolutePath(),
                        Utils.getFileSizeFormatted(recorderService, file), "", "", ""));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads one frame from the reader in the background and hands the Bitmap, or null, to the
     * listener on the main thread in onPostExecute.
     */
    private static class ImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageReader reader;
        private int width, height;

        OnDoneListener onDoneListener;

        public ImageAsyncTask(ImageReader imageReader, int[] sizes, OnDoneListener listener) {
            this.reader = imageReader;
            this.width = sizes[0] + 20;
            this.height = sizes[1];
            this.onDoneListener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Image image = null;
            Bitmap bitmap = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer rgbaBuffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Buffer rows can be longer than width pixels. rowPadding is the extra bytes
                    // per row, and the bitmap is widened by rowPadding / pixelStride pixels so
                    // copyPixelsFromBuffer matches the stride. For example, rowStride 4352 with
                    // pixelStride 4 and width 1080 gives 4352 - 4320 = 32 bytes, so the bitmap is
                    // 1088 pixels wide.
                    int rowPadding = rowStride - pixelStride * width;
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                            height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(rgbaBuffer);
                    return bitmap;
                }
            } catch (Exception e) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                e.printStackTrace();
            } finally {
                // Whether the frame was copied or not, the image and the reader are closed.
                if (image != null) {
                    image.close();
                }
                reader.close();
            }
            // Reached when no frame was available or the copy failed.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Log.d("AppLog", "Got bitmap?" + (bitmap != null));
            onDoneListener.onDone(bitmap);
        }
    }

    public interface OnDoneListener {
        void onDone(Bitmap bitmap);
    }
}
