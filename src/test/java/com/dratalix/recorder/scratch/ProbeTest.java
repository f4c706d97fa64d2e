package com.dratalix.recorder.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.media.CamcorderProfile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.pluginapi.config.ConfigurationStrategy;
import org.robolectric.config.ConfigurationRegistry;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("GRAPHICS " + ConfigurationRegistry.get(GraphicsMode.Mode.class));
        System.out.println("LOOPER " + ConfigurationRegistry.get(LooperMode.Mode.class));
        MediaProjectionManager m = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        System.out.println("MPM " + m);
        System.out.println("CP " + CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) + " " + CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        android.media.ImageReader r = android.media.ImageReader.newInstance(100, 50, android.graphics.PixelFormat.RGBA_8888, 1);
        System.out.println("SURF " + r.getSurface() + " " + r.getSurface().getClass());
    }
}
