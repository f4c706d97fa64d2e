// Stand-in (a Robolectric shadow) for android.media.MediaMetadataRetriever's decoding and frame
// lookup: Robolectric's ShadowMediaMetadataRetriever knows only what was described to it, under the
// name it was described by, returns only a frame added at the exact time asked and lacks the scaled
// lookup with BitmapParams that ThumbnailUtils uses. This one opens a file Uri as the file, reads
// the file's length (MediaDecoder), seeks as the options say among the frames added (every frame
// is a sync frame) and scales to fit, keeping the aspect.
package com.dratalix.recorder.stubs;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverFrames extends ShadowMediaMetadataRetriever {

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            setDataSource(uri.getPath());
        } else {
            super.setDataSource(context, uri);
        }
    }

    /** The length is read from the file; the rest is what the recorder stand-in described. */
    @Override
    @Implementation
    protected void setDataSource(String path) {
        long millis = MediaDecoder.lengthMillis(path);
        if (millis >= 0) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Map<DataSource, Map<Long, Bitmap>> all =
                ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
        DataSource source = ReflectionHelpers.getField(this, "dataSource");
        Map<Long, Bitmap> added = all.get(source);
        if (added == null || added.isEmpty()) {
            return null;
        }
        TreeMap<Long, Bitmap> frames = new TreeMap<>(added);
        Map.Entry<Long, Bitmap> before = frames.floorEntry(timeUs);
        Map.Entry<Long, Bitmap> after = frames.ceilingEntry(timeUs);
        Map.Entry<Long, Bitmap> chosen;
        if (option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC) {
            chosen = before != null ? before : after;
        } else if (option == MediaMetadataRetriever.OPTION_NEXT_SYNC) {
            chosen = after != null ? after : before;
        } else {
            // OPTION_CLOSEST_SYNC and OPTION_CLOSEST.
            chosen = before == null
                    || (after != null && after.getKey() - timeUs < timeUs - before.getKey())
                    ? after : before;
        }
        Bitmap frame = chosen.getValue();
        return frame.copy(frame.getConfig(), true);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option,
            MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Override
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) {
            return null;
        }
        float scale = Math.min(dstWidth / (float) frame.getWidth(),
                dstHeight / (float) frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }
}
