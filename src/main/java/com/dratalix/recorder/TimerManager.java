/*
 * Runs the pre-recording countdown and tells a TimerListener when it ends or is canceled. If the
 * timer preference is off or overlays cannot be drawn, onEnded is called at once and no overlay is
 * shown. Otherwise a CountDownTimer updates the CounterView overlay each second, and the overlay's
 * own listener can end or cancel it early. Every later path hides the overlay through finishTimer.
 */
package com.dratalix.recorder;

import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.CounterView;
import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.ui.Constants;

public class TimerManager {
    private static final String TAG = "TimerManager";

    private RecorderService service;
    private TimerListener listener;
    CountDownTimer timer;

    public TimerManager(RecorderService service) {
        this.service = service;
    }

    public void startTimer(TimerListener listener) {
        this.listener = listener;
        if (!PreferenceManager.getDefaultSharedPreferences(service).getBoolean(Constants.TIMER_ENABLED, true)
                || !Settings.canDrawOverlays(this.service)) {
            listener.onEnded();
            return;
        }
        // TIMER_COUNT is in seconds; the default of 3 gives 3000 ms, ticking every 1000 ms.
        int millis = PreferenceManager.getDefaultSharedPreferences(service).getInt(Constants.TIMER_COUNT, 3) * 1000;
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are rounded up to whole seconds, so the display
                // reads 3, 2, 1. For example, 3000 ms and 2998 ms both show 3.
                long secondsLeft = (millisUntilFinished + 999) / 1000;
                Log.d(TAG, "onTick: " + secondsLeft);
                // The view model is looked up on each tick and may be null, in which case the tick
                // only logs.
                OverlayViewModel overlayViewModel = service.getOverlayController().getViewModel(CounterView.class.getSimpleName());
                if (overlayViewModel != null) {
                    ((CounterView) overlayViewModel).setTime(secondsLeft + "");
                }
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: ");
                // Here the listener runs before the overlay is hidden, the reverse of the order
                // used by the overlay's own callbacks below.
                TimerManager.this.listener.onEnded();
                finishTimer();
            }
        };
        service.getOverlayController().show(CounterView.class.getSimpleName());
        OverlayViewModel counterView = service.getOverlayController().getViewModel(CounterView.class.getSimpleName());
        if (counterView != null) {
            ((CounterView) counterView).setupListener(new TimerListener() {
                @Override
                public void onEnded() {
                    finishTimer();
                    TimerManager.this.listener.onEnded();
                }

                @Override
                public void onCanceled() {
                    finishTimer();
                    TimerManager.this.listener.onCanceled();
                }
            });
        }
        timer.start();
    }

    /**
     * Cancelling stops further ticks and onFinish; the overlay is hidden even when no timer was
     * created.
     */
    public void finishTimer() {
        if (timer != null) {
            timer.cancel();
        }
        service.getOverlayController().hide(CounterView.class.getSimpleName());
    }

    public interface TimerListener {
        void onEnded();

        void onCanceled();
    }
}
