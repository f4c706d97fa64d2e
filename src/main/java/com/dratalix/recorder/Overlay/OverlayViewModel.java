/*
 * Base for every overlay window: a LinearLayout built on the controller's service context that
 * holds its own WindowManager.LayoutParams, which the controller adds, moves and animates.
 * Subclasses build those params in setupParams and say whether they may be dismissed or snapped to
 * a side. The remaining hooks are defaults the controller calls on add, click, drag, side
 * alignment and orientation change.
 */
package com.dratalix.recorder.Overlay;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public abstract class OverlayViewModel extends LinearLayout {

    /**
     * Null until setupParams runs; the controller calls setupParams before addView and afterwards
     * edits x and y in place.
     */
    protected WindowManager.LayoutParams params;
    protected OverlayController controller;
    /**
     * True until onAlignedToSide reports the side the controller's slide animation ended on.
     */
    protected boolean alignedToRight = true;
    protected int orientation = 0;
    protected boolean isDragging;

    public OverlayViewModel(OverlayController controller) {
        super(controller.getService());
        this.controller = controller;
        this.orientation = controller.getOrientation();
    }

    public abstract String getViewTag();

    public void onViewClicked(){ }

    public abstract void setupParams();
    public abstract void destroy();
    public abstract boolean shouldBeAligned();
    public abstract boolean isDismissable();

    public boolean lockY(){
        return false;
    }

    public boolean lockX(){
        return false;
    }

    /**
     * Callback called when the overlay has been added to the WM
     */
    public void onAddedToWm() {
    }

    /**
     * Callback called when the overlay view has been touched
     */
    public void onTouched() {
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
    }

    protected static int getWindowType(){
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // get TYPE_SYSTEM_ERROR.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    protected int getNonFocusedFlags(){
        // The window never takes key focus and lets touches outside it reach the windows behind,
        // so apps stay usable under the overlay.
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    }

    protected int getFullScreenParams(){
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    protected void onAlignedToSide(boolean right) {
        alignedToRight = right;
    }

    public void recordingStarted(){

    }

    public void recordingPaused(){

    }

    public void recordingStopped(){

    }

    public void onDragStart(){
        isDragging = true;
    }

    public void onDragEnd(){
        isDragging = false;
    }
}
