/*
 * A countdown overlay that sits fixed in the centre of the screen, showing a time string with
 * cancel and skip buttons. Its layout is inflated once in the constructor, and both button clicks
 * are forwarded to whichever TimerManager.TimerListener was last passed to setupListener. It
 * reports both axes as locked, so touch moves never change its position, and it is neither
 * dismissable nor aligned.
 */
package com.dratalix.recorder.Overlay;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dratalix.recorder.R;
import com.dratalix.recorder.TimerManager;

public class CounterView extends OverlayViewModel {

    /**
     * Stays null until setupListener is called, so clicks before then are ignored.
     */
    View view;
    TimerManager.TimerListener listener;
    public CounterView(OverlayController controller) {
        super(controller);
        init();
    }

    private void init() {
        // Inflated with no parent, which is why the WRAP_CONTENT layout params are supplied to
        // addView on the next line.
        view = LayoutInflater.from(controller.getService()).inflate(R.layout.overlay_counter_layout, null);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.counter_cancel_btn).setOnClickListener(v -> {
            if (listener != null)
                listener.onCanceled();
        });
        // Skip reports onEnded, not onCanceled, so the listener handles it the same way it handles
        // that callback.
        view.findViewById(R.id.counter_skip_btn).setOnClickListener(view -> {
            if (listener != null)
                listener.onEnded();
        });

    }

    /**
     * Looks the TextView up on each call and relies on init having run, which the constructor
     * guarantees.
     */
    public void setTime(String time) {
        ((TextView) view.findViewById(R.id.counter_time_tv)).setText(time);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setupParams() {
        // Sized to its content and given the non-focused flags, so it does not take key focus from
        // the app underneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                getNonFocusedFlags(),
                PixelFormat.TRANSLUCENT);
        params.y = 0;
        // CENTER gravity with a y offset of 0 keeps it exactly in the middle of the screen.
        params.gravity = Gravity.CENTER;
    }

    @Override
    public String getViewTag() {
        return CounterView.class.getSimpleName();
    }

    @Override
    public boolean lockX() {
        return true;
    }

    @Override
    public boolean lockY() {
        return true;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public boolean shouldBeAligned() {
        return false;
    }

    /**
     * Replaces any earlier listener; passing null stops the buttons from reporting anything.
     */
    public void setupListener(TimerManager.TimerListener listener) {
        this.listener = listener;

    }
}
