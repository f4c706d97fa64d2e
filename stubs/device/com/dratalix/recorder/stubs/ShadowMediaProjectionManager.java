// Stand-in (a Robolectric shadow) for android.media.projection.MediaProjectionManager: replaces the
// system's screen-capture consent, which Robolectric does not have, so a granted result gives a
// projection.
package com.dratalix.recorder.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject
    private MediaProjectionManager realManager;

    /**
     * As on a device: null unless the user granted (RESULT_OK with the result intent); otherwise a
     * new projection backed by a new session of the projection service.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Context context = reflector(ManagerReflector.class, realManager).getContext();
        return new MediaProjection(context, new ProjectionSession().asInterface());
    }

    @ForType(MediaProjectionManager.class)
    interface ManagerReflector {
        @Accessor("mContext")
        Context getContext();
    }
}
