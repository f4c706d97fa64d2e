/*
 * Runs a floating overlay toolbar for the recorder service. Collapsed, it is a translucent bubble
 * showing either elapsed time or a camera icon. Expanded, it shows start buttons (screen, audio,
 * voice, screenshot, home) when idle, or stop, pause/resume and webcam while recording. Each
 * button tap runs the matching local handler and broadcasts an event through the
 * ActionsBroadcastReceiver singleton. Callbacks such as onRecordStarted and onPauseClicked update
 * isRecording and isPaused, then call setupUI to set visibilities and ask the controller to resize
 * the window. A background thread adds up recording time and posts text updates to the main
 * thread.
 */
package com.dratalix.recorder.Overlay.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.ActionsBroadcastReceiver;
import com.dratalix.recorder.MainActivity;
import com.dratalix.recorder.Overlay.OverlayController;
import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.Overlay.ShaderView;
import com.dratalix.recorder.Overlay.camera.CameraView;
import com.dratalix.recorder.R;
import com.dratalix.recorder.RecorderService;
import com.dratalix.recorder.Utils;

public class ToolbarView extends OverlayViewModel implements ActionsBroadcastReceiver.onEventListener {
    /**
     * Used both as the sleep length and as the amount added per tick, so changing it changes the
     * display step and the counting step together.
     */
    private static final int THREAD_SLEEP_TIME = 200;
    private static final String TAG = "ToolbarView";
    /**
     * Drives the branch in setupUI, the alpha level, isDismissable, and whether lockX and lockY
     * pin the window.
     */
    private boolean isMinimized = false;
    private LinearLayout view;
    private LinearLayout stopIv;
    private ImageView mainIv;
    private LinearLayout resumeIv;
    private LinearLayout pauseIv;
    private LinearLayout webcamIv;
    /**
     * Pixel sizes converted from 48 dp and 32 dp; they are the two endpoints animateSize moves the
     * main icon wrapper between.
     */
    private int bigIconSize;
    private int smallIconSize;
    private LinearLayout recordIv;
    private LinearLayout audioIv;
    private LinearLayout voiceIv;
    private LinearLayout screenshotIv;
    private LinearLayout homeIv;
    /**
     * Elapsed milliseconds, written by the counting thread and read by the runnable it posts;
     * onRecordStarted and onStopClicked reset it to 0, and pause keeps it so resume continues from
     * the same total.
     */
    private long overallTimeInRecord;
    private TextView durationTv;
    /**
     * Volatile so the background loop sees a change made on the main thread at its next check.
     */
    private volatile boolean shouldDurationThreadContinue;
    // The newest counting thread; an older one ends after its current sleep.
    private volatile Thread durationThread;
    /**
     * Seeded from the service in init and then kept current by the start, pause, resume and stop
     * callbacks.
     */
    private boolean isRecording;
    private boolean isPaused;

    public ToolbarView(OverlayController controller) {
        super(controller);
        init();
    }

    private void init() {
        // Inflated with no parent, so its size comes from the layout params passed to addView
        // below.
        view = (LinearLayout) LayoutInflater.from(controller.getService()).inflate(R.layout.overlay_layout, null);
        isRecording = ((RecorderService) controller.getService()).isRecording();
        isPaused = ((RecorderService) controller.getService()).isPaused();
        mainIv = view.findViewById(R.id.toolbar_overlay_ic);
        pauseIv = view.findViewById(R.id.overlay_ic_pause);
        resumeIv = view.findViewById(R.id.overlay_ic_play);
        stopIv = view.findViewById(R.id.overlay_ic_stop);
        durationTv = view.findViewById(R.id.duration_tv);
        recordIv = view.findViewById(R.id.overlay_ic_record_screen);
        audioIv = view.findViewById(R.id.overlay_ic_record_audio);
        voiceIv = view.findViewById(R.id.overlay_ic_record_voice);
        screenshotIv = view.findViewById(R.id.overlay_ic_screenshot);
        homeIv = view.findViewById(R.id.overlay_ic_home);
        webcamIv = view.findViewById(R.id.overlay_ic_webcam);
        bigIconSize = Utils.dpToPx(controller.getService(), 48);
        smallIconSize = Utils.dpToPx(controller.getService(), 32);
        // Registration is what lets the on* callbacks arrive; destroy undoes it.
        ActionsBroadcastReceiver.getInstance(controller.getService()).register(this);

        pauseIv.setOnClickListener(view -> ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast(
                "event_pause", false));
        resumeIv.setOnClickListener(view -> ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast(
                "event_resume", false));

        // The local handler runs before the broadcast, so this toolbar updates its own state
        // without waiting for the event to come back.
        stopIv.setOnClickListener(view -> {
            onStopClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_stop", false);

        });
        recordIv.setOnClickListener(view -> {
            onRecordClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_record_clicked", false);
        });
        audioIv.setOnClickListener(view -> {
            onAudioClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_audio_clicked", false);
        });
        voiceIv.setOnClickListener(view -> {
            onVoiceClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_voice_clicked", false);
        });
        screenshotIv.setOnClickListener(view -> {
            onScreenshotClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_screenshot_clicked", false);
        });
        homeIv.setOnClickListener(view -> {
            onHomeClicked();
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_home_clicked", false);
        });

        // Here the broadcast goes first; setupUI afterwards checks whether the camera overlay is
        // shown, and that decides whether the webcam button stays visible.
        webcamIv.setOnClickListener(view -> {
            ActionsBroadcastReceiver.getInstance(controller.getService()).broadcast("event_webcam_clicked", false);
            onWebcamClicked();
        });
        addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // minimize sets isMinimized to true, so the startAnimate(true) inside maximize takes the
        // zero-duration path that snaps the icon to 48 dp with 12 dp padding; the toolbar ends up
        // expanded with the shader shown.
        minimize();
        maximize();
    }

    @Override
    protected void onAlignedToSide(boolean alignedToRight) {
        super.onAlignedToSide(alignedToRight);
        reverse(alignedToRight);
        if (alignedToRight) {
            view.setGravity(Gravity.END);
        } else {
            view.setGravity(Gravity.START);
        }
    }

    private void reverse(boolean alignedToRight) {
        // Only LinearLayout children of the root are treated as rows; other children are left as
        // they are, and each row's gravity is changed on its existing params object.
        for (int i = 0; i < view.getChildCount(); i++) {
            View childAt = view.getChildAt(i);
            if (childAt instanceof LinearLayout) {
                alignItems((LinearLayout) childAt, alignedToRight);
                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) childAt.getLayoutParams());
                if (alignedToRight) {
                    params.gravity = Gravity.END;
                } else {
                    params.gravity = Gravity.START;
                }
            }
        }
    }

    /**
     * Works on the first two children of a row. Aligned right puts the ImageView last, aligned
     * left puts it first. For example, a row of [icon, label] becomes [label, icon] when aligned
     * right, while [label, icon] is re-added unchanged. The test looks at the current first child,
     * so calling this again for the same side keeps the order.
     */
    private void alignItems(LinearLayout childAt, boolean alignedToRight) {
        Log.d(TAG, "alignItems: " + alignedToRight);
        View child0 = childAt.getChildAt(0);
        View child1 = childAt.getChildAt(1);
        childAt.removeAllViews();
        if (alignedToRight) {
            if (child0 instanceof ImageView) {
                childAt.addView(child1);
                childAt.addView(child0);
            } else {
                childAt.addView(child0);
                childAt.addView(child1);
            }
        } else {
            if (child0 instanceof ImageView) {
                childAt.addView(child0);
                childAt.addView(child1);
            } else {
                childAt.addView(child1);
                childAt.addView(child0);
            }
        }
    }

    @Override
    public void destroy() {
        // Unregistering stops broadcast events from reaching this view after it is destroyed, and
        // the counting thread ends.
        ActionsBroadcastReceiver.getInstance(getContext()).unregister(this);
        // The counting loop checks this flag after each sleep and exits.
        shouldDurationThreadContinue = false;
        view = null;
    }

    private void setupUI() {
        Log.d(TAG, "setupUI: isMinimized: " + isMinimized + ", isRecording: " + isRecording + ", isPaused: " + isPaused);
        // Collapsed: every button is hidden. While recording, the main icon's image is cleared and
        // the duration text shows instead; otherwise the camera icon appears.
        if (isMinimized) {
            stopIv.setVisibility(View.GONE);
            resumeIv.setVisibility(View.GONE);
            pauseIv.setVisibility(View.GONE);
            recordIv.setVisibility(View.GONE);
            audioIv.setVisibility(View.GONE);
            voiceIv.setVisibility(View.GONE);
            homeIv.setVisibility(View.GONE);
            webcamIv.setVisibility(View.GONE);
            screenshotIv.setVisibility(View.GONE);
            if (isRecording) {
                mainIv.setImageResource(0);
                durationTv.setVisibility(View.VISIBLE);
            } else {
                mainIv.setImageResource(R.drawable.ic_video_white);
                durationTv.setVisibility(View.GONE);
            }
        } else {
            if (isRecording) {
                recordIv.setVisibility(View.GONE);
                audioIv.setVisibility(View.GONE);
                voiceIv.setVisibility(View.GONE);
                homeIv.setVisibility(View.GONE);
                screenshotIv.setVisibility(View.GONE);
                mainIv.setImageResource(0);
                // The webcam button needs all three conditions: the screen capture manager is
                // recording (so not an audio or voice session), the webcam_enabled preference is
                // on (default true), and the camera overlay is not already shown.
                if (((RecorderService) controller.getService()).getScreenCaptureManager().isRecording()
                        && PreferenceManager.getDefaultSharedPreferences(controller.getService()).getBoolean("webcam_enabled", true) &&
                        !controller.shown(CameraView.class.getSimpleName())) {
                    webcamIv.setVisibility(View.VISIBLE);
                } else {
                    webcamIv.setVisibility(View.GONE);
                }
                durationTv.setVisibility(View.VISIBLE);
                stopIv.setVisibility(View.VISIBLE);
                // Pause and resume replace each other, so exactly one of them is visible while
                // recording.
                if (isPaused) {
                    resumeIv.setVisibility(View.VISIBLE);
                    pauseIv.setVisibility(View.GONE);
                } else {
                    resumeIv.setVisibility(View.GONE);
                    pauseIv.setVisibility(View.VISIBLE);
                }
            } else {
                // Index 3 is voice.
                if (MainActivity.shouldShow(RecorderService.INTENT_TYPE_VIDEO)) {
                    // These start buttons are only ever made visible here; when shouldShow returns
                    // false, a button keeps the visibility it already had, for example GONE from
                    // the collapsed state.
                    recordIv.setVisibility(View.VISIBLE);
                }
                if (MainActivity.shouldShow(RecorderService.INTENT_TYPE_AUDIO)) {
                    audioIv.setVisibility(View.VISIBLE);
                }
                if (MainActivity.shouldShow(3)) {
                    voiceIv.setVisibility(View.VISIBLE);
                }
                if (MainActivity.shouldShow(RecorderService.INTENT_TYPE_SCREENSHOT)) {
                    screenshotIv.setVisibility(View.VISIBLE);
                }
                homeIv.setVisibility(View.VISIBLE);
                webcamIv.setVisibility(View.GONE);
                mainIv.setImageResource(R.drawable.ic_video_white);
                stopIv.setVisibility(View.GONE);
                durationTv.setVisibility(View.GONE);
                pauseIv.setVisibility(View.GONE);
                resumeIv.setVisibility(View.GONE);
            }
        }
        // Lets the window manager remeasure the wrap-content window after the visibility changes.
        controller.update(getViewTag());
    }

    @Override
    public void setupParams() {
        Log.d(TAG, "setupParams: ");
        // A wrap-content, non-focused, transparent window starting at the centre; params.x is
        // later moved by the controller and by animateOffset.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                getNonFocusedFlags(),
                PixelFormat.TRANSPARENT);
        params.y = 0;
        params.gravity = Gravity.CENTER;
    }

    @Override
    public void onViewClicked() {
        Log.d(TAG, "onViewClicked: ");
        // A tap toggles between the collapsed and expanded states.
        if (isMinimized) {
            maximize();
        } else {
            minimize();
        }
    }

    /**
     * Each tick adds THREAD_SLEEP_TIME to the total, so the display moves in 200 ms steps: five
     * ticks show 1000 ms. Clearing shouldDurationThreadContinue, or starting a newer thread, ends
     * the loop after its current sleep.
     */
    private void continueDurationThread() {
        durationThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // The identity check retires older loops. Example: pause and then resume within
                // 200 ms. The old thread wakes with the flag true again, but durationThread now
                // points to the new thread, so the old one exits instead of counting twice.
                while (shouldDurationThreadContinue && durationThread == this) {
                    try {
                        sleep(THREAD_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    overallTimeInRecord += THREAD_SLEEP_TIME;
                    // TextView changes must happen on the main thread, so the formatted total is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> durationTv.setText(Utils.formatProgress(overallTimeInRecord)));
                }
            }
        };
        durationThread.start();
    }

    @Override
    public void onWebcamDismissed() {
        setupUI();
    }

    /**
     * The shader that dims the screen beneath the expanded toolbar goes with the collapse.
     */
    public void minimize() {
        isMinimized = true;
        // Collapsed toolbars sit at 40% opacity; onDragEnd restores this level after a drag.
        setAlpha(0.4f);
        setupUI();
        controller.hide(ShaderView.class.getSimpleName());
    }

    private void startAnimate(boolean normal) {
        // On the normal path, or whenever collapsed, the icon grows to full size instantly.
        // Otherwise it shrinks and pads down over 30 ms and shifts 8 dp toward its side.
        if (normal || isMinimized) {
            animateSize(true);
            animatePadding(true);
        } else {
            animateSize(false);
            animatePadding(false);
            animateOffset();
        }
    }

    private void animateSize(boolean normal) {
        RelativeLayout ll = view.findViewById(R.id.toolbar_overlay_ic_wrapper);
        Log.d(TAG, "startAnimate: " + ll.getMeasuredHeight());
        // A zero duration makes the animator jump straight to the end value.
        int duration = normal ? 0 : 30;
        // With normal true the size goes from 32 dp to 48 dp; with false it goes from 48 dp to 32
        // dp.
        ValueAnimator sizeAnimation = ValueAnimator.ofInt(normal ? smallIconSize : bigIconSize, normal ? bigIconSize : smallIconSize);
        sizeAnimation.setDuration(duration);
        sizeAnimation.setInterpolator(new AccelerateInterpolator());
        sizeAnimation.addUpdateListener(animation -> {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
            layoutParams.height = (int) animation.getAnimatedValue();
            layoutParams.width = (int) animation.getAnimatedValue();
            ll.setLayoutParams(layoutParams);
            // Each frame asks the controller to update the window, so it follows the growing or
            // shrinking icon.
            controller.update(getViewTag());
        });
        sizeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A final update after the last frame so the window settles at the end size.
                controller.update(ToolbarView.class.getSimpleName());
            }
        });
        sizeAnimation.start();
    }

    private void animateOffset() {
        // Moves the window 8 dp further toward its side: x increases when aligned right and
        // decreases when aligned left.
        ValueAnimator offsetAnim = ValueAnimator.ofInt(params.x, alignedToRight ? params.x + Utils.dpToPx(controller.getService(), 8) : params.x - Utils.dpToPx(controller.getService(), 8));
        offsetAnim.setDuration(30);
        offsetAnim.setInterpolator(new AccelerateInterpolator());
        offsetAnim.addUpdateListener(animation -> {
            params.x = (int) animation.getAnimatedValue();
            controller.update(getViewTag());
        });
        offsetAnim.start();
    }

    private void animatePadding(boolean normal) {
        int duration = normal ? 0 : 30;
        // With normal true the padding goes from 8 dp to 12 dp; with false it goes from 12 dp to 8
        // dp, on all four sides of the main icon.
        ValueAnimator paddingAnim = ValueAnimator.ofInt(normal ? Utils.dpToPx(controller.getService(), 8) : Utils.dpToPx(controller.getService(), 12), normal ? Utils.dpToPx(controller.getService(), 12) : Utils.dpToPx(controller.getService(), 8));
        paddingAnim.setDuration(duration);
        paddingAnim.setInterpolator(new AccelerateInterpolator());
        paddingAnim.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            mainIv.setPadding(value, value, value, value);
        });
        paddingAnim.start();
    }

    /**
     * The shader dims the screen beneath the expanded toolbar; a tap on it collapses the toolbar.
     */
    private void maximize() {
        startAnimate(true);
        isMinimized = false;
        setAlpha(1f);
        setupUI();
        // The shader is only added if it is missing. The toolbar is then raised so it stays above
        // the shader that was just shown.
        if (!controller.shown(ShaderView.class.getSimpleName())) {
            controller.show(ShaderView.class.getSimpleName());
            controller.bringToFront(getViewTag());
        }
    }

    @Override
    public void onDragStart() {
        // Full opacity during a drag, even when collapsed.
        setAlpha(1f);
    }

    @Override
    public void onDragEnd() {
        Log.d(TAG, "onDragEnd: ");
        // A collapsed toolbar just returns to 40% opacity; an expanded one collapses, which also
        // hides the shader.
        if (isMinimized) {
            setAlpha(0.4f);
        } else {
            minimize();
        }
    }

    @Override
    public boolean isDismissable() {
        // Only the collapsed bubble can be dismissed.
        return isMinimized;
    }

    @Override
    public String getViewTag() {
        // The key used with the controller's update, animate and bringToFront calls.
        return ToolbarView.class.getSimpleName();
    }

    @Override
    public void onHomeClicked() {
        // Opens the home activity with 0 as its argument, then collapses the toolbar.
        Utils.openHomeActivity(controller.getService(), 0);
        minimize();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Re-snaps the window to its current side after a rotation.
        controller.animate(getViewTag(), alignedToRight);
    }

    @Override
    public void onWebcamClicked() {
        setupUI();
    }

    @Override
    public void onRecordClicked() {
        Log.d(TAG, "onRecord");
        // Hides the toolbar while a screen recording starts; onRecordStarted shows it again unless
        // overlay_hide is set.
        setVisibility(View.GONE);
    }

    @Override
    public boolean lockX() {
        // An expanded toolbar is pinned in place unless a drag is in progress; the collapsed
        // bubble can move freely.
        return !isMinimized && !isDragging;
    }

    @Override
    public boolean lockY() {
        return !isMinimized && !isDragging;
    }

    @Override
    public void onScreenshotClicked() {
        setVisibility(View.GONE);
    }

    @Override
    public void onScreenshotFinished() {
        setVisibility(View.VISIBLE);
        // Shows the toolbar again and opens the home activity on the dashboard destination.
        Utils.openHomeActivity(getContext(), R.id.navigation_dashboard);
    }

    @Override
    public void onRecordStarted() {
        Log.d(TAG, "onRecordStarted: ");
        // minimize runs setupUI with the old state; the setupUI call at the end redraws with
        // isRecording set to true.
        minimize();
        overallTimeInRecord = 0;
        // overlay_hide defaults to false, so the toolbar reappears unless the user turned that
        // preference on.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("overlay_hide", false)) {
            setVisibility(View.VISIBLE);
        }
        isRecording = true;
        isPaused = false;
        // The flag must be true before the thread starts, or the loop would exit on its first
        // check.
        shouldDurationThreadContinue = true;
        continueDurationThread();
        setupUI();
    }

    @Override
    public void onAudioClicked() {
        Log.d(TAG, "onAudioClicked: ");
        setVisibility(View.GONE);
    }

    @Override
    public void onAudioStarted() {
        // Unlike a screen recording, audio start does not collapse the toolbar or reset the
        // elapsed total.
        setVisibility(View.VISIBLE);
        isRecording = true;
        isPaused = false;
        shouldDurationThreadContinue = true;
        continueDurationThread();
        setupUI();
    }

    @Override
    public void onVoiceClicked() {
        setVisibility(View.GONE);
    }

    @Override
    public void onVoiceStarted() {
        setVisibility(View.VISIBLE);
        isRecording = true;
        isPaused = false;
        shouldDurationThreadContinue = true;
        continueDurationThread();
        setupUI();
    }

    @Override
    public void onStopClicked() {
        Log.d(TAG, "onStop");
        setVisibility(View.VISIBLE);
        overallTimeInRecord = 0;
        isRecording = false;
        isPaused = false;
        // Clearing the flag ends the counting loop after its current sleep.
        shouldDurationThreadContinue = false;
        setupUI();
    }

    @Override
    public void onPauseClicked() {
        Log.d(TAG, "onPause");
        isRecording = true;
        isPaused = true;
        // Stops counting but keeps overallTimeInRecord, so resume carries on from the paused
        // total.
        shouldDurationThreadContinue = false;
        setupUI();
    }

    @Override
    public void onResumeClicked() {
        Log.d(TAG, "onResume");
        // A new thread is created; the older one, if still sleeping, exits because durationThread
        // no longer points to it.
        shouldDurationThreadContinue = true;
        continueDurationThread();
        isRecording = true;
        isPaused = false;
        setupUI();
    }

    @Override
    public void onPermissionsDenied() {
        // Shows the toolbar again after a click handler hid it and the needed permissions were
        // refused.
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onAddedToWm() {
        super.onAddedToWm();
        // Posted so the snap animation runs after the view is attached, snapping it to the right
        // side.
        post(() -> controller.animate(getViewTag(), true));
    }

    @Override
    public boolean shouldBeAligned() {
        // The toolbar always snaps to a screen edge after it moves.
        return true;
    }
}
