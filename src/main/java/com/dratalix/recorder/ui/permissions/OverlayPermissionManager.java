package com.dratalix.recorder.ui.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The "display over other apps" permission, which the floating toolbar needs. It is granted on a
 * system settings page, not through a runtime request.
 */
public class OverlayPermissionManager {
    private Activity activity;

    public OverlayPermissionManager(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted() {
        return Settings.canDrawOverlays(activity);
    }

    /**
     * Opens the system's overlay permission page for this package. NO_HISTORY keeps that page off
     * the back stack once the user leaves it.
     */
    public void requestOverlay() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }
}
