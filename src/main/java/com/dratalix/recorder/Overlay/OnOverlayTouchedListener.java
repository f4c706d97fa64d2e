/*
 * Turns single-finger touch events on an overlay into click, drag-start, move, drag-end and
 * position-adjust callbacks, each tagged with the view model's getViewTag. Timing alone separates
 * a click from a drag. Moves within CLICK_THRESHOLD ms of the press are ignored, and a release
 * within that time counts as a click. The DOWN event stores raw coordinates and a timestamp, MOVE
 * consumes them and updates them, and UP clears the drag flags so the next gesture starts fresh.
 * Axis locks on the view model decide which coordinate deltas are sent.
 */
package com.dratalix.recorder.Overlay;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class OnOverlayTouchedListener implements View.OnTouchListener {

    private static final String TAG = "OnOverlayTouchedListene";
    /**
     * Milliseconds between DOWN and a later event, used both to suppress early moves and to detect
     * a click.
     */
    private static final int CLICK_THRESHOLD = 150;
    private float lastY;
    private float lastX;
    private boolean heightAdjust = false;
    private OverlayViewModel viewModel;
    private OnTouchInterface onTouchInterface;
    private boolean onDragStartedReported = false;
    private boolean isDragging = false;
    private long timeDown;

    public OnOverlayTouchedListener(OnTouchInterface onTouchInterface, OverlayViewModel viewModel) {
        this.onTouchInterface = onTouchInterface;
        this.viewModel = viewModel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final int action = event.getAction();
        Log.d(TAG, "onTouch: "+event.getPointerCount());
        // Multi-touch events are not consumed and do not update any state.
        if (event.getPointerCount() > 1) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                Log.d(TAG, "onTouch: DOWN");

                // Raw screen coordinates are used, so the deltas do not shift as the overlay
                // window itself moves.
                lastY = event.getRawY();
                lastX = event.getRawX();
                timeDown = System.currentTimeMillis();
                // DOWN is not consumed here, which leaves it to the view's own handling.
                return false;

            }
            case MotionEvent.ACTION_MOVE: {
                Log.d(TAG, "onTouch: MOVE");
                // For example, a move 100 ms after DOWN is dropped, while one at 200 ms starts a
                // drag.
                if (System.currentTimeMillis() - timeDown < CLICK_THRESHOLD) {
                    return false;
                }

                // onDragStarted fires once per gesture; the flag is cleared on UP.
                if (!onDragStartedReported) {
                    isDragging = true;
                    onTouchInterface.onDragStarted(viewModel.getViewTag());
                    onDragStartedReported = true;
                }

                if (!viewModel.lockY()) {
                    float rawY = event.getRawY();
                    // Delta is previous minus current, so a finger moving from raw y 400 to 430
                    // sends -30; the receiver decides how to apply the sign.
                    onTouchInterface.adjustYPosition(viewModel.getViewTag(), lastY - rawY);
                    lastY = rawY;
                }

                if (!viewModel.lockX()) {
                    float rawX = event.getRawX();
                    onTouchInterface.adjustXPosition(viewModel.getViewTag(), lastX - rawX);
                    lastX = rawX;
                }

                // On a locked axis the coordinate reported here stays at the value captured on
                // DOWN.
                onTouchInterface.onMove(viewModel.getViewTag(), new float[]{lastX, lastY});

                return true;
            }
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch: UP isDragging = "+isDragging);
                // A quick release counts as a click however far the finger travelled, and a long
                // press with no qualifying move reports neither a click nor a drag end.
                if (System.currentTimeMillis() - timeDown < CLICK_THRESHOLD) {
                    onTouchInterface.onClick(viewModel.getViewTag());
                }
                if (isDragging) {
                    isDragging = false;
                    onTouchInterface.onDragEnded(viewModel.getViewTag());
                }
                // Reset so the next gesture reports onDragStarted again.
                onDragStartedReported = false;
                return false;
        }
        // Any other action, including ACTION_CANCEL, is not consumed and leaves the drag flags
        // unchanged.
        return false;
    }

    /**
     * Every callback receives the overlay's tag, so one receiver can serve several overlays and
     * tell them apart.
     */
    public interface OnTouchInterface {
        void onDragStarted(String tag);

        void onMove(String tag, float[] xY);

        void onDragEnded(String tag);

        void onClick(String tag);

        void adjustXPosition(String tag, float distanceX);

        void adjustYPosition(String tag, float distanceY);

    }

}
