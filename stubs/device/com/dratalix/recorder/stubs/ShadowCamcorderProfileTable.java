// Stand-in (a Robolectric shadow) for android.media.CamcorderProfile: the device's media
// profiles, which Robolectric lacks (it has no camera, so CamcorderProfile.get(quality) gives
// null). Profiles a test adds through ShadowCamcorderProfile.addProfile still come first.
package com.dratalix.recorder.stubs;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@Implements(CamcorderProfile.class)
public class ShadowCamcorderProfileTable extends ShadowCamcorderProfile {
    /** The device has one camera, at the back. */
    private static final int BACK_CAMERA = 0;

    /** The one-argument forms ask for the back camera, as on a device. */
    @Implementation
    protected static boolean hasProfile(int quality) {
        return hasProfile(BACK_CAMERA, quality);
    }

    @Implementation
    protected static CamcorderProfile get(int quality) {
        return get(BACK_CAMERA, quality);
    }

    @Implementation
    protected static boolean hasProfile(int cameraId, int quality) {
        return ShadowCamcorderProfile.hasProfile(cameraId, quality)
                || deviceProfile(cameraId, quality) != null;
    }

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        CamcorderProfile added = ShadowCamcorderProfile.get(cameraId, quality);
        return added != null ? added : deviceProfile(cameraId, quality);
    }

    /** H.264 and AAC in MPEG-4 at 30 fps: 480p, 720p and 1080p; LOW and HIGH are the ends. */
    private static CamcorderProfile deviceProfile(int cameraId, int quality) {
        if (cameraId != BACK_CAMERA) {
            return null;
        }
        int size;
        switch (quality) {
            case CamcorderProfile.QUALITY_LOW:
            case CamcorderProfile.QUALITY_480P:
                size = 480;
                break;
            case CamcorderProfile.QUALITY_720P:
                size = 720;
                break;
            case CamcorderProfile.QUALITY_HIGH:
            case CamcorderProfile.QUALITY_1080P:
                size = 1080;
                break;
            default:
                return null;
        }
        int width = size == 480 ? 720 : size * 16 / 9;
        int videoBitRate = size == 480 ? 2_000_000 : size == 720 ? 6_000_000 : 12_000_000;
        return createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, videoBitRate, 30, width, size,
                MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 1);
    }
}
