package com.dratalix.recorder.scratch;

import android.graphics.*;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NativeProbeTest {
    @Test
    public void probe() throws Exception {
        ImageReader r = ImageReader.newInstance(100, 50, PixelFormat.RGBA_8888, 1);
        r.setOnImageAvailableListener(rd -> System.out.println("AVAILABLE"), null);
        Surface s = r.getSurface();
        System.out.println("SURF " + s + " " + s.getClass() + " valid=" + s.isValid());
        Canvas c = s.lockCanvas(null);
        System.out.println("CANVAS " + c + " " + c.getWidth() + "x" + c.getHeight());
        c.drawColor(Color.RED);
        s.unlockCanvasAndPost(c);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Image img = r.acquireLatestImage();
        System.out.println("IMG " + img); try { System.out.println("PL " + img.getPlanes()); } catch (Throwable t) { t.printStackTrace(System.out); }
        if (img != null) {
            Image.Plane p = img.getPlanes()[0];
            System.out.println("PLANE stride=" + p.getRowStride() + " px=" + p.getPixelStride() + " cap=" + p.getBuffer().capacity() + " b0=" + p.getBuffer().get(0) + "," + p.getBuffer().get(1)+ "," + p.getBuffer().get(2)+ "," + p.getBuffer().get(3));
        }
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.BLUE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        System.out.println("JPEG " + bos.size() + " px=" + Integer.toHexString(b.getPixel(1,1)));
    }
}
