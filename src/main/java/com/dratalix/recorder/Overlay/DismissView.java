/*
 * A full-width bar pinned to the bottom edge of the screen that changes colour while a drag is in
 * progress: red after onDragStart and black after onDragEnd. The layout is inflated once in the
 * constructor, and both axes are locked, so this overlay itself cannot be moved by touch. It is
 * neither dismissable nor aligned.
 */
package com.dratalix.recorder.Overlay;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dratalix.recorder.R;

public class DismissView extends OverlayViewModel {

    private View view;
    public DismissView(OverlayController controller) {
        super(controller);
        init();
    }

    private void init() {
        view = LayoutInflater.from(controller.getService()).inflate(R.layout.dismiss_overlay_view, null);
        // MATCH_PARENT width makes the bar span the whole screen, matching the window params
        // below.
        addView(view,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void destroy() {
        // After destroy, onDragStart and onDragEnd must not be called, because both dereference
        // view.
        this.view = null;
    }

    @Override
    public void setupParams() {
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                getNonFocusedFlags(),
                PixelFormat.TRANSLUCENT);

        params.y = 0;
        // BOTTOM gravity with a y offset of 0 keeps the bar flush against the bottom edge.
        params.gravity = Gravity.BOTTOM;
    }

    @Override
    public void onDragStart() {
         view.setBackgroundColor(Color.RED);
    }

    @Override
    public void onDragEnd() {
         view.setBackgroundColor(Color.BLACK);
    }

    @Override
    public String getViewTag() {
        return DismissView.class.getSimpleName();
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


}
