/*
 * Covers the whole screen with an inflated layout as a transparent overlay that cannot be
 * dismissed or snapped to a side. Tapping it makes the controller minimize the toolbar and remove
 * this view.
 */
package com.dratalix.recorder.Overlay;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dratalix.recorder.R;

public class ShaderView extends OverlayViewModel{

    View view;

    public ShaderView(OverlayController controller) {
        super(controller);
        init();
    }

    private void init(){
        view = LayoutInflater.from(controller.getService()).inflate(R.layout.overlay_shader_layout, null);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onViewClicked() {
        super.onViewClicked();
    }

    @Override
    public void setupParams() {
        // Fills the screen, centred, and requests immersive full-screen system UI flags.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getWindowType(),
                getNonFocusedFlags(),
                PixelFormat.TRANSPARENT);

        params.y = 0;
        params.gravity = Gravity.CENTER;

        params.systemUiVisibility = getFullScreenParams();
    }

    @Override
    public String getViewTag() {
        return ShaderView.class.getSimpleName();
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isDismissable() {
        return false;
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
    public boolean shouldBeAligned() {
        return false;
    }
}
