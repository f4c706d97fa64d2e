// Stand-in (a Robolectric shadow) for android.media.projection.MediaProjection: the real class
// makes the virtual display through Robolectric's DisplayManager; this adds what the system does
// with it, mirroring the screen into the display's surface (ScreenMirror).
package com.dratalix.recorder.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.MediaProjection;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    @RealObject
    private MediaProjection realProjection;

    /** Every public createVirtualDisplay ends here. */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config,
            VirtualDisplay.Callback callback, Handler handler) {
        ProjectionSession session = ProjectionSession.of(realProjection);
        if (!session.isValid()) {
            // As the display service answers for a stopped projection.
            throw new SecurityException("The MediaProjection was stopped");
        }
        VirtualDisplay display = reflector(ProjectionReflector.class, realProjection)
                .createVirtualDisplay(config, callback, handler);
        if (display != null) {
            session.mirrorInto(display);
        }
        return display;
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config,
                VirtualDisplay.Callback callback, Handler handler);
    }
}
