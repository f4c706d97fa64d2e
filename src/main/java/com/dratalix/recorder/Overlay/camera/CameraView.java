/*
 * Shows a floating CameraX camera preview as an overlay window with close and flip buttons that
 * hide themselves after three seconds. Building it inflates the layout, reads the saved lens,
 * starts the hide timer and binds a Preview once the camera provider future completes. Flipping
 * the lens or changing orientation always unbinds through closeCamera and then starts the camera
 * again. The close button and destroy also unbind, and the close button then hides the overlay.
 * Pinch gestures resize the window, and both the size and the dragged position are saved to
 * default shared preferences so setupParams can restore them.
 */
package com.dratalix.recorder.Overlay.camera;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.preference.PreferenceManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.dratalix.recorder.ActionsBroadcastReceiver;
import com.dratalix.recorder.Overlay.OverlayController;
import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.R;
import com.dratalix.recorder.RecorderService;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.databinding.OverlayCameraLayoutBinding;

import java.util.concurrent.ExecutionException;

/**
 * getViewTag is the key the controller uses to update and hide this overlay.
 */
public class CameraView extends OverlayViewModel {

    private static final String TAG = "CameraView";
    private static final String PREFS_LAST_LENS = "last_lens";
    /**
     * The width and height keys are written in onScaleEnd and read in setupParams; the drag
     * position uses the literal keys "last_x" and "last_y".
     */
    private static final String PREFS_LAST_HEIGHT = "last_height";
    private static final String PREFS_LAST_WIDTH = "last_width";

    private Camera camera;
    /**
     * Holds a CameraSelector lens constant that defaults to front, is toggled by flipSides and is
     * persisted under PREFS_LAST_LENS.
     */
    private int lensFacing;

    private OverlayCameraLayoutBinding binding;
    /**
     * Each startCamera call replaces this future, so closeCamera always unbinds through the latest
     * one.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Lower bound of 80dp on both sides when pinch-resizing.
     */
    private int minSize;
    /**
     * Counts down 3000 ms in 1000 ms ticks, and only onFinish does anything.
     */
    CountDownTimer timer;


    public CameraView(OverlayController controller) {
        super(controller);
        init();
    }

    private void init()
    {
        // The layout is inflated with no parent and then added by hand with full width and wrapped
        // height.
        binding = DataBindingUtil.inflate(LayoutInflater.from(controller.getService()), R.layout.overlay_camera_layout, null, false);
        addView(binding.getRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The saved lens must be read before startCamera so that the first bind uses it.
        lensFacing = PreferenceManager.getDefaultSharedPreferences(controller.getService()).getInt(PREFS_LAST_LENS, CameraSelector.LENS_FACING_FRONT);
        minSize = Utils.dpToPx(controller.getService(), 80);
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);

        setupTimer();

        startCamera();

        setupInteraction();
    }

    private void setupTimer() {
        timer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                Log.d(TAG, "onFinish: ");
                hideUi();
            }
        };
        // The buttons start visible, and the countdown hides them after three seconds.
        showUi();
        restartTimer();
    }

    private void restartTimer() {
        // Cancelling first drops any pending countdown, so the full three seconds start again from
        // now.
        timer.cancel();
        timer.start();
    }

    private void showUi() {
        binding.cameraPreviewClose.setVisibility(View.VISIBLE);
        binding.cameraPreviewRotate.setVisibility(View.VISIBLE);
    }

    private void hideUi() {
        binding.cameraPreviewClose.setVisibility(View.GONE);
        binding.cameraPreviewRotate.setVisibility(View.GONE);
    }

    private void setupInteraction() {
        binding.cameraPreviewRotate.setOnClickListener(this::flipSides);
        binding.cameraPreviewClose.setOnClickListener(this::removeCameraView);
    }


    @Override
    public void onViewClicked() {
        super.onViewClicked();
        Log.d(TAG, "onViewClicked: ");
        // The close button's visibility stands in for both buttons, since the two are always shown
        // and hidden together.
        if(binding.cameraPreviewClose.getVisibility() == View.VISIBLE) {
            hideUi();
        } else {
            showUi();
            // The timer restarts only when showing, because hiding needs no countdown.
            restartTimer();
        }
    }

    private void removeCameraView(View v) {
        // The camera is unbound before the overlay is hidden, and the dismissal is then broadcast
        // to listeners.
        closeCamera();
        controller.hide(getViewTag());
        ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_webcam_dismissed", false);
    }

    private void startCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(controller.getService());

        // The listener runs on the main thread once the future completes, so get() below returns
        // without waiting and bindPreview can touch views.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
                // Without a camera of the chosen lens the preview stays blank.
            }
        }, ContextCompat.getMainExecutor(controller.getService()));
    }

    private void closeCamera() {
        try {
            // Any failure here is ignored, so a close with no bound camera does nothing.
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            cameraProvider.unbindAll();
        } catch (Exception e) {

        }
    }

    @SuppressLint("RestrictedApi")
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // The orientation is mapped to a surface rotation so the preview turns with the device.
        final int cameraRotation = getCameraRotation(orientation);
        preview.setTargetRotation(cameraRotation);

        Log.d(TAG, "bindPreview: " + cameraRotation + ", " + orientation);

        preview.setSurfaceProvider(binding.cameraPreview.getSurfaceProvider());

        // The RecorderService is used as the lifecycle owner, so the controller's service must be
        // a RecorderService or the cast throws.
        camera = cameraProvider.bindToLifecycle(((RecorderService)controller.getService()), cameraSelector, preview);
    }

    private void flipSides(View v) {
        // The new lens is saved at once, so the next overlay opens with the same lens.
        lensFacing = lensFacing == CameraSelector.LENS_FACING_FRONT ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
        PreferenceManager.getDefaultSharedPreferences(controller.getService())
                .edit()
                .putInt(PREFS_LAST_LENS, lensFacing)
                .apply();
        // Rebinding is required because the selector is built only inside bindPreview.
        closeCamera();
        startCamera();
    }

    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The previous spans are kept so each onScale applies only the change since the last
        // event.
        private float lastSpanX;
        private float lastSpanY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastSpanX = detector.getCurrentSpanX();
            lastSpanY = detector.getCurrentSpanY();
            Log.d(TAG, "onScaleBegin: x: " + lastSpanX + ", y: " + lastSpanY);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();

            Log.d(TAG, "onScale: x: " + spanX + ", y: " + spanY);

            float deltaX = spanX - lastSpanX;
            float deltaY = spanY - lastSpanY;
            // Each side is raised to minSize first and then capped at the screen size; for
            // example, a width of 300 with a span growing from 300 to 340 becomes 340, unless that
            // exceeds the screen width.
            params.width = Math.max(minSize, params.width + (int)deltaX);
            params.height = Math.max(minSize, params.height + (int)deltaY);
            params.width = Math.min(Utils.getScreenSize(controller.getService())[0], params.width);
            params.height = Math.min(Utils.getScreenSize(controller.getService())[1], params.height);

            // Pushes the changed params to the window so the resize shows while the pinch
            // continues.
            controller.update(getViewTag());
            lastSpanX = spanX;
            lastSpanY = spanY;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            Log.d(TAG, "onScaleEnd: ");
            // The size is stored so setupParams restores it next time.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putInt(PREFS_LAST_WIDTH, params.width)
                    .putInt(PREFS_LAST_HEIGHT, params.height)
                    .apply();
        }
    };


    @Override
    public void destroy() {
        closeCamera();
    }

    @Override
    public boolean shouldBeAligned() {
        return false;
    }

    @Override
    public void setupParams() {
        // Defaults of 120x200 dp apply until a pinch has saved a size.
        int defaultWidth = Utils.dpToPx(controller.getService(), 120);
        int defaultHeight = Utils.dpToPx(controller.getService(), 200);
        int lastHeight = PreferenceManager
                .getDefaultSharedPreferences(controller.getService())
                .getInt(PREFS_LAST_HEIGHT, defaultHeight);
        int lastWidth = PreferenceManager
                .getDefaultSharedPreferences(controller.getService())
                .getInt(PREFS_LAST_WIDTH, defaultWidth);

        params = new WindowManager.LayoutParams(lastWidth, lastHeight,
                getWindowType(),
                getNonFocusedFlags(),
                PixelFormat.TRANSPARENT);

        // Integer.MIN_VALUE marks that no position has been saved yet.
        int lastX = PreferenceManager
                .getDefaultSharedPreferences(controller.getService())
                .getInt("last_x", Integer.MIN_VALUE);
        int lastY = PreferenceManager
                .getDefaultSharedPreferences(controller.getService())
                .getInt("last_y", Integer.MIN_VALUE);

        // Only lastX is checked. The default x places the left edge padding pixels from the
        // screen's left side; for example, on a 1080-wide screen with a 330 px default width and
        // 22 px padding, x = 22 + (-540 + 165) = -353. The default y likewise sets the bottom edge
        // two paddings above the display bottom.
        if(lastX == Integer.MIN_VALUE) {
            int padding = Utils.dpToPx(controller.getService(), 8);
           lastY = (Resources.getSystem().getDisplayMetrics().heightPixels / 2) - (defaultHeight / 2) - (2 * padding);
           lastX = padding + (-Utils.getScreenSize(getContext())[0] / 2 + defaultWidth / 2);
        }

        params.y = lastY;
        params.x = lastX;
        // With CENTER gravity, x and y are offsets from the screen centre, which is why the
        // defaults above are negative or positive half-sizes.
        params.gravity = Gravity.CENTER;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public String getViewTag() {
        return CameraView.class.getSimpleName();
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        // The position is saved after every drag so setupParams restores it next time.
        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .edit()
                .putInt("last_x", params.x)
                .apply();

        PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .edit()
                .putInt("last_y", params.y)
                .apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and the superclass handling runs only when
        // the detector does not report the event as handled.
        boolean res = mScaleDetector.onTouchEvent(event);
        Log.d(TAG, "onTouchEvent: " + res);
        return res ||  super.onTouchEvent(event);
    }

    @Override
    public void onOrientationChanged(final int orientation) {
        super.onOrientationChanged(orientation);
        // Rebinding lets bindPreview pick up the new orientation through getCameraRotation.
        closeCamera();
        startCamera();
    }

    /**
     * Portrait maps to ROTATION_0 and landscape to ROTATION_90, and any other value also falls
     * back to ROTATION_0.
     */
    private int getCameraRotation(final int orientation) {
        // portrait
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Surface.ROTATION_0;
        }

        // landscape
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Surface.ROTATION_90;
        }

        return Surface.ROTATION_0;
    }
}
