/*
 * Manages the floating overlay windows of a service: it creates each view from its class-name tag,
 * then adds, updates, reorders and removes it through the WindowManager, keeping the created views
 * in overlayViews under that tag. The toolbar is shown as soon as the controller is built. Touch
 * events come back through the OnTouchInterface callbacks, which move a view by editing its
 * LayoutParams in place. While a dismissable view is dragged, a dismiss target is shown; on
 * release the view is either hidden or slid to the nearer screen edge. Views hold this controller
 * and read its service context and orientation.
 */
package com.dratalix.recorder.Overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.Overlay.camera.CameraView;
import com.dratalix.recorder.Overlay.toolbar.ToolbarView;
import com.dratalix.recorder.Utils;

public class OverlayController implements OnOverlayTouchedListener.OnTouchInterface{

    private Service service;
    private WindowManager wm;
    /**
     * Last known configuration orientation; each new view reads it in its constructor, and
     * onConfigurationChanged compares against it so views are notified only on a real change.
     */
    private int orientation;
    /**
     * Views currently created, looked up by the class simple-name tags used throughout this
     * controller; presence here is what shown() reports, whether or not the view is attached.
     */
    private OverlayViewsList overlayViews = new OverlayViewsList();

    private static final String TAG = OverlayController.class.getSimpleName();

    public OverlayController(Service service){
        this.service = service;
        init();
    }

    public Context getService(){ return service; }

    public OverlayViewModel getViewModel(String tag){
        return overlayViews.get(tag);
    }

    private void init(){
        // wm and orientation must be set before show, since show adds the toolbar through wm and
        // the toolbar's constructor reads the orientation.
        wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        orientation = service.getResources().getConfiguration().orientation;
        show(ToolbarView.class.getSimpleName());
    }

    /**
     *
     * Updates only if the object is shown.
     *
     * The update is posted to the view's queue.
     */
    public void update(String tag){
        Log.d(TAG, "update: " + tag);
        // A null parent means the view is not attached to the window manager, so there is no
        // window layout to update.
        if(overlayViews.get(tag) == null || overlayViews.get(tag).getParent() == null)
            return;
        overlayViews.get(tag).post(new Runnable() {
            @Override
            public void run() {
                // The view may have been hidden since the post, so the guard is checked again.
                updateImmediately(tag);
            }
        });
    }

    public void updateImmediately(String tag){
        if(overlayViews.get(tag) == null || overlayViews.get(tag).getParent() == null)
            return;
        wm.updateViewLayout(overlayViews.get(tag), overlayViews.get(tag).getParams());
    }

    private void createView(String tag){
        Log.d(TAG, "createView: " + tag);
        // Only these five tags produce a view; show expects the view to exist once this returns.
        if(tag.equals(DismissView.class.getSimpleName()))
            overlayViews.add(new DismissView(this));
        else if(tag.equals(ToolbarView.class.getSimpleName()))
            overlayViews.add(new ToolbarView(this));
        else if(tag.equals(ShaderView.class.getSimpleName()))
            overlayViews.add(new ShaderView(this));
        else if(tag.equals(CameraView.class.getSimpleName()))
            overlayViews.add(new CameraView(this));
        else if(tag.equals(CounterView.class.getSimpleName()))
            overlayViews.add(new CounterView(this));
    }

    public void show(String tag){
        Log.d(TAG, "show: " + tag);
        // The toolbar is skipped when the shared preference "overlay" is false; a missing
        // preference counts as true.
        if (tag.equals(ToolbarView.class.getSimpleName()) &&
                !PreferenceManager.getDefaultSharedPreferences(service).getBoolean("overlay", true))
            return;

        createView(tag);

        overlayViews.get(tag).setOnTouchListener(new OnOverlayTouchedListener(this, overlayViews.get(tag)));
        // Params are rebuilt before adding, because addView below reads them.
        overlayViews.get(tag).setupParams();

        try {
            // A view already attached under this tag is removed first so addView does not fail;
            // removal errors are only logged.
            if(overlayViews.get(tag).getParent() != null)
                wm.removeView(overlayViews.get(tag));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        try {
            wm.addView(overlayViews.get(tag), overlayViews.get(tag).getParams());
            // onAddedToWm runs only after addView has succeeded.
            overlayViews.get(tag).onAddedToWm();
            Log.i(TAG, "Adding to wicWm "+ tag);
        } catch (IllegalStateException e){
            // On any failure to add, the view is dropped from the list, so shown() reports false
            // and the guarded methods skip it.
            overlayViews.remove(tag);
            e.printStackTrace();
            Log.e(TAG, "WIC already added to wicWm", e);
        } catch (WindowManager.BadTokenException e) {
            overlayViews.remove(tag);
            e.printStackTrace();
            Log.e(TAG, "WindowManager BadToken exception", e);
        } catch (SecurityException e) {
            overlayViews.remove(tag);
            e.printStackTrace();
            Log.e(TAG, "Bugged or custom android device. Device reports that we have Overlay permission, but crashes if we make use of the permission", e);
        } catch (Exception e) {
            overlayViews.remove(tag);
            e.printStackTrace();
        }
    }

    public boolean shown(String tag){
        return overlayViews.get(tag) != null;
    }

    public void hide(String tag){
        try {
            // The list entry is removed only after removeView returns; if removeView throws, the
            // exception is swallowed and the entry stays.
            wm.removeView(overlayViews.get(tag));
            overlayViews.remove(tag);
        } catch(Exception ignored){}
    }

    /**
     * Adds the shown view again, so it lies above the overlays added after it.
     */
    public void bringToFront(String tag){
        if(overlayViews.get(tag) == null || overlayViews.get(tag).getParent() == null)
            return;
        wm.removeView(overlayViews.get(tag));
        // The same params object is reused, so the window keeps its position.
        wm.addView(overlayViews.get(tag), overlayViews.get(tag).getParams());
    }

    public void destroy(){
        try {
            // Each view releases its own resources through destroy before hide removes its window
            // and entry; any exception skips the remaining views and the clearing of wm.
            for(OverlayViewModel view : overlayViews) {
                view.destroy();
                hide(view.getViewTag());
            }
            wm = null;
        } catch(Exception ignored){}
    }

    private void setupParams(){
        for(OverlayViewModel model : overlayViews)
            model.setupParams();
    }

    private void updateWindowParams(final String tag){
        Log.d(TAG, "updateWindowParams: ");
        wm.updateViewLayout(overlayViews.get(tag), overlayViews.get(tag).getParams());
    }

    @Override
    public void adjustYPosition(final String tag, final float distanceY) {
        Log.d(TAG, "adjustYPosition: ");
        // The drag distance is subtracted, so a positive distanceY moves the window up; the
        // compound assignment truncates, e.g. y 100 with distance 12.7 becomes 87.
        overlayViews.get(tag).getParams().y  -= distanceY;
        updateWindowParams(tag);
    }

    @Override
    public void adjustXPosition(final String tag, final float distanceX) {
        Log.d(TAG, "adjustXPosition: ");
        // Same as the vertical case: a positive distanceX moves the window left, truncated to an
        // int.
        overlayViews.get(tag).getParams().x  -= distanceX;
        updateWindowParams(tag);
    }

    public void animate(final String tag, final boolean right){
        Log.d(TAG, "animate: " + right);
        overlayViews.get(tag).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "animate - run: ");
                // A view hidden since the post is not moved.
                if(overlayViews.get(tag) == null)
                    return;
                int[] screenSize = Utils.getScreenSize(service);

                int finalX;

                // x is treated as an offset from the horizontal middle, so the target puts the
                // view's edge on the screen edge: width 1080 and view width 200 give 440 for right
                // and -440 for left.
                if(right)
                    finalX = screenSize[0] / 2 - overlayViews.get(tag).getMeasuredWidth() / 2;
                else
                    finalX = -screenSize[0] / 2 + overlayViews.get(tag).getMeasuredWidth() / 2;

                // Slides from the current x to the target over 200 ms, speeding up toward the end.
                ValueAnimator animator = ValueAnimator.ofInt(overlayViews.get(tag).getParams().x, finalX);
                animator.setDuration(200);
                animator.setInterpolator(new AccelerateInterpolator());

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame writes the new x and pushes it to the window, ignoring update
                        // errors; if the view is gone, init runs instead, re-reading wm and
                        // orientation and showing the toolbar.
                        if(overlayViews.get(tag) != null)
                            try {
                                overlayViews.get(tag).getParams().x = (Integer) animation.getAnimatedValue();
                                wm.updateViewLayout(overlayViews.get(tag), overlayViews.get(tag).getParams());
                            } catch(Exception ignored){}
                        else
                            init();
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view learns which side it ended on only after the 200 ms slide
                        // finishes, if it is still shown.
                        if(overlayViews.get(tag) != null)
                            overlayViews.get(tag).onAlignedToSide(right);
                    }
                });

                animator.start();
            }
        });
    }

    @Override
    public void onMove(String tag, float[] params) {
        Log.d(TAG, "onMove: ");
        if(tag.equals(DismissView.class.getSimpleName()))
            return;

        // Views that are not dismissable never change the dismiss target's state.
        if (!overlayViews.get(tag).isDismissable())
            return;

        // The dismiss view exists here because onDragStarted shows it for every dismissable view;
        // on each move it gets onDragStart while the dragged view is over it and onDragEnd
        // otherwise, so its state tracks the current position.
        if (isOnDismiss(tag))
            overlayViews.get(DismissView.class.getSimpleName()).onDragStart();
        else
            overlayViews.get(DismissView.class.getSimpleName()).onDragEnd();
    }

    @Override
    public void onDragStarted(String tag) {
        Log.d(TAG, "onDragStarted: ");
        overlayViews.get(tag).onDragStart();

        if(overlayViews.get(tag).isDismissable()){
            // The dismiss target is added only for dismissable views; onDragEnded hides it again.
            show(DismissView.class.getSimpleName());
        }
    }

    @Override
    public void onDragEnded(String tag) {
        Log.d(TAG, "onDragEnded: ");
        boolean dismissable = overlayViews.get(tag).isDismissable();

        overlayViews.get(tag).onDragEnd();

        // Non-dismissable views stop here, after their own drag state is cleared.
        if(!dismissable)
            return;

        // A dragged view other than the dismiss view itself is hidden when dropped over the
        // target, otherwise snapped to a side.
        if(!tag.equals(DismissView.class.getSimpleName())){
            if(isOnDismiss(tag))
                hide(tag);
            else
                fixPosition(tag);
        }

        // The dismiss target is removed after every drag of a dismissable view, whether or not the
        // view was dismissed.
        hide(DismissView.class.getSimpleName());
    }

    private void fixPosition(String tag){
        if(overlayViews.get(tag).shouldBeAligned()) {
            // The view snaps to the side of the middle it was released on; an x of exactly 0 goes
            // left.
            if (overlayViews.get(tag).getParams().x > 0)
                animate(tag, true);
            else
                animate(tag, false);
        }
    }

    @Override
    public void onClick(String tag) {
        if(overlayViews.get(tag) != null)
            overlayViews.get(tag).onViewClicked();

        // A tap on the shader minimizes the toolbar, removes the shader and re-snaps the toolbar
        // to its side.
        if(tag.equals(ShaderView.class.getSimpleName())){
            ((ToolbarView)overlayViews.get(ToolbarView.class.getSimpleName())).minimize();
            hide(tag);
            fixPosition(ToolbarView.class.getSimpleName());
        }
    }

    private boolean isOnDismiss(String tag){
        if(!overlayViews.get(tag).isDismissable())
            return false;

        // The view's bottom edge, found from its centre offset y, is compared with the top of a
        // dismiss view at the screen bottom: height 1920, y 700, view height 200 and dismiss
        // height 300 give 700 + 960 + 100 = 1760, which is at least 1620, so it is inside.
        boolean isIn = false;
//                          SCREEN Y AXIS MIDDLE POSITION                         + HALF THE VIEW HEIGHT   >=      SCREEN HEIGHT        - DISMISS VIEW HEIGHT
        if(overlayViews.get(tag).getParams().y + (Utils.getScreenSize(service)[1] / 2) + (overlayViews.get(tag).getMeasuredHeight() / 2) >= (Utils.getScreenSize(service)[1] - overlayViews.get(DismissView.class.getSimpleName()).getMeasuredHeight()))
            isIn = true;

        return isIn;
    }

    public int getOrientation(){
        return orientation;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The new value is stored before views are notified, so views created afterwards also read
        // it.
        if (newConfig.orientation != orientation){
            orientation = newConfig.orientation;
            for(OverlayViewModel view : overlayViews)
                view.onOrientationChanged(orientation);
        }
    }
}
