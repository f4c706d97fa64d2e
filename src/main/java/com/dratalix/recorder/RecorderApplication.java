/*
 * Supplies CameraX with the default Camera2-backed configuration at application level, so CameraX
 * takes its setup from this Application when it initializes.
 */
package com.dratalix.recorder;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;

public class RecorderApplication extends Application implements CameraXConfig.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @NonNull
    @Override
    public CameraXConfig getCameraXConfig() {
        return Camera2Config.defaultConfig();
    }
}
