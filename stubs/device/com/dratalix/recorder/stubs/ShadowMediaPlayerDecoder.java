// Stand-in (a Robolectric shadow) for android.media.MediaPlayer's decoding: Robolectric's
// ShadowMediaPlayer plays only a data source described to it beforehand. This one describes the
// file the app opens from its content (MediaDecoder), so the player knows its length.
package com.dratalix.recorder.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayerDecoder extends ShadowMediaPlayer {

    /** A file that is no media of MediaDecoder's stays unknown, and the player refuses it. */
    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        long millis = MediaDecoder.lengthMillis(path);
        if (millis >= 0) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) millis, 0));
        }
        super.setDataSource(path);
    }
}
