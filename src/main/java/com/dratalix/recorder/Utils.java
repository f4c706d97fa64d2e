/*
 * Static helpers used across the recorder: screen metrics, output paths for videos, screenshots
 * and audio, storage and media queries, size and duration formatting, a rename dialog, and
 * drawable tinting and ripples. The only shared state is the screen density cached on first use.
 * Every generated file name embeds System.currentTimeMillis, so names differ only if the calls
 * fall on different milliseconds.
 */
package com.dratalix.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dratalix.recorder.ui.Constants;
import com.dratalix.recorder.ui.DataModel;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class Utils {
    private final static String TAG = "Utils";

    /**
     * Filled on the first getScreenDensity call and never refreshed, so later density changes are
     * not seen.
     */
    private static int screenDensity;

    // returns screen size based on the device rotation
    public static int[] getScreenSize(Context context) {
        int[] res = {0, 0};
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        // we want the height to be greater than the width
        if(screenSize.y > screenSize.x) {
            res[0] = screenSize.x;
            res[1] = screenSize.y;
        } else {
            res[0] = screenSize.y;
            res[1] = screenSize.x;
        }
        // Example: a 1080 x 2400 display is first normalised to {1080, 2400}; in landscape it is
        // swapped to {2400, 1080}.
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int aux = res[0];
            res[0] = res[1];
            res[1] = aux;
        }
        Log.d(TAG, "getScreenSize: "+orientation+", width: "+res[0]+", height: "+res[1]);
        return res;
    }

    public static int getScreenDensity(Context context) {
        // 0 marks "not yet computed".
        if(screenDensity == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            screenDensity = displayMetrics.densityDpi;
        }
        return screenDensity;
    }

    public static int dpToPx(Context context, int dpValue) {
        // Converts dp to px using the display density, rounding up, then drops the sign: 10 dp at
        // density 2.75 gives 27.5, reported as 28.
        return (int) Math.abs(
                Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) dpValue, context.getResources().getDisplayMetrics())));
    }

    public static void openHomeActivity(Context context, int fragment) {
        Intent toMainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context such as a service start the activity;
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toMainIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        toMainIntent.putExtra("fragment", fragment);
        context.startActivity(toMainIntent);
    }

    public static String generateVideosPath(Context context) {
        File folder;
        // Above Q it uses the public DCIM directory; on Q and below it uses the app-specific DCIM
        // directory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/DrataLixRecordings");
        else
            folder = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DCIM), "DrataLixRecordings");

        if (!folder.exists()) {
            Log.d(TAG, "Folder doesn't exist, creating it...");

            // mkdir creates only the last path level; if it fails the method returns null, which
            // callers must handle.
            boolean result = folder.mkdir();
            if (!result) {
                Log.d(TAG, "generateVideosPath: Creation failed");
                return null;
            }
        } else {
            Log.d(TAG, "Folder already exists.");
        }
        // Produces a name of the form video-<millis>.mp4 inside that folder.
        String path = folder.getPath() + "/video-" + System.currentTimeMillis() + ".mp4";
        Log.d(TAG, "generateVideosPath: " + path);
        return path;
    }

    public static float getBytesAvailable(Context context) {
        try {
            File path = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // The byte count is returned as a float, so very large values lose their low digits.
            return (blockSize * availableBlocks);
        } catch (Exception e) {
            // Any failure, such as a null directory, yields this fixed fallback of 2147483648
            // bytes.
            return 2147483648f;
        }
    }

    public static boolean granted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a full .mp4 file path in the public Movies directory, not a folder.
     */
    public static String getVideosFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/video-" + System.currentTimeMillis() + ".mp4";
    }

    public static String generateImagesPath(RecorderService recorderService) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/image_" + System.currentTimeMillis() + getCompressFormat(recorderService);
    }

    public static Drawable changeDrawableColor(Drawable drawable, int newColor) {
        // The multiply colour of black zeroes every RGB channel, and adding newColor paints the
        // drawable in that solid colour while its alpha is kept; a null drawable is returned
        // unchanged.
        LightingColorFilter filter = new LightingColorFilter(Color.BLACK, newColor);
        if (drawable != null) {
            drawable.setColorFilter(filter);
        }
        return drawable;
    }

    private static String getCompressFormat(RecorderService recorderService) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(recorderService);
        // JPEG is the default when nothing is stored, and any unrecognised stored value also maps
        // to .jpg.
        String compressionFormat = sharedPreferences.getString(Constants.SCREENSHOT_FORMAT_KEY, Constants.SCREENSHOT_FORMAT_JPEG);
        if (compressionFormat.equals(Constants.SCREENSHOT_FORMAT_JPEG))
            return ".jpg";
        if (compressionFormat.equals(Constants.SCREENSHOT_FORMAT_PNG))
            return ".png";
        if (compressionFormat.equals(Constants.SCREENSHOT_FORMAT_WEBP))
            return ".webp";
        return ".jpg";
    }

    public static void deleteFile(String path) {
        File f = new File(path);
        // The result of delete is ignored, so a missing file or a failed deletion passes silently.
        f.delete();
    }

    public static String generateAudioPath(String extension) {
        // The extension is passed without a dot: "mp4" gives audio-<millis>.mp4.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/audio-"
                + System.currentTimeMillis() + "." + extension;
    }

    /**
     * A content: URI for a recording's file, which another app can open once it is granted read
     * access.
     */
    public static Uri getContentUri(Context context, String path) {
        // The authority is the package name plus ".fileprovider" and must match a declared
        // FileProvider; getUriForFile throws IllegalArgumentException for paths outside that
        // provider's configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static String getFileSizeFormatted(Context context, File file) {
        try {
            // File.length returns 0 for a missing file, so that case formats as zero bytes rather
            // than "unkown".
            return getSizeFormatted(context, file.length());
        } catch (Exception e) {
            return "unkown";
        }
    }

    public static String getSizeFormatted(Context context, long length) {
        try {
            return Formatter.formatShortFileSize(context, length);
        } catch (Exception e) {
            return "unkown";
        }
    }

    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 100 ms one-shot at default amplitude; the plain millisecond overload is used before
            // O, where VibrationEffect is unavailable.
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    public static long getDuration(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration is in milliseconds; missing metadata makes parseLong throw, which the catch
            // turns into 0.
            return Long.parseLong(time);
        } catch (Exception e) {
            return 0;
        } finally {
            // Released whether or not the file could be read.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getVideoDurationFormatted(Context context, File file) {
        try {
            long duration = getDuration(context, file);
            // Example: 125000 ms gives 2 min and 5 s, shown as "2:05"; minutes are not wrapped
            // into hours, so 3725000 ms shows "62:05".
            long mins = duration / 1000 / 60;
            long secs = duration / 1000 % 60;
            return String.format("%d:%02d", mins, secs);
        } catch (Exception e) {
            return "unkonwn";
        }
    }

    public static int getRandomColor(Context context) {
        int[] colors = context.getResources().getIntArray(R.array.audio_colors);
        Random rand = new Random();
        // A fresh Random is made on each call; nextInt throws if the colour array is empty.
        int index = rand.nextInt(colors.length);
        return colors[index];
    }

    public static String formatProgress(long progress) {
        try {
            long mins = progress / 1000 / 60;
            long secs = progress / 1000 % 60;
            // Same minutes:seconds format as the video duration, so 61000 ms becomes "1:01".
            return String.format("%d:%02d", mins, secs);
        } catch (Exception e) {
            return "unkonwn";
        }
    }

    public static void showRenameDialog(Context context, DataModel dataModel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_rename));

        final EditText input = new EditText(context);
        input.setText(dataModel.getName());
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is stored exactly as typed, including an empty string.
                String name = input.getText().toString();
                dataModel.setName(name);
                // A new repository is created for each save, and it persists the renamed model.
                new RecorderRepository(context).update(dataModel);
            }
        });
        // Cancel only closes the dialog; the model is left untouched.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    public static void setCircularRipple(View view, int color) {
        // The view's current background becomes the ripple's content, so the ripple is drawn over
        // it; with no background and no mask, the ripple has nothing to bound it.
        view.setBackground(getBackgroundDrawable(color, view.getBackground()));
    }

    public static RippleDrawable getBackgroundDrawable(int color, Drawable drawable) {
        return new RippleDrawable(getPressedState(color), drawable, null);
    }

    public static ColorStateList getPressedState(int color) {
        // A single empty state set matches every state, so the one colour applies whether the view
        // is pressed or not.
        int[][] states = new int[][]{
                new int[]{}
        };
        int[] colors = new int[]{
                color
        };
        return new ColorStateList(states, colors);
    }

    public static String formatFileName(long timeInMilis) {
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // The calendar uses the default time zone, and the year is omitted, so the same day and
        // time in different years format identically.
        calendar.setTimeInMillis(timeInMilis);
        // Format the given time as day-month and time of day
        return DateFormat.format("dd-MM HH:mm:ss", calendar).toString();
    }

}
