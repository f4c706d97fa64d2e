/*
 * Routes the launch either to MainActivity or to the opt-in screen, then closes itself.
 * MainActivity opens only when the opt-in has been shown before and either overlay permission is
 * granted or overlay_never_ask is set. Otherwise optin_shown is saved as true and
 * RecorderOptinActivity starts, so the opt-in is shown again only while overlays stay unpermitted
 * and not dismissed. finish runs at once on both paths.
 */
package com.dratalix.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dratalix.recorder.ui.RecorderOptinActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startOptinIfNeeded();
    }

    private void startOptinIfNeeded() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("optin_shown", false) &&
                (Settings.canDrawOverlays(this) ||
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overlay_never_ask", false))) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("optin_shown", true).apply();
            startActivityForResult(new Intent(this, RecorderOptinActivity.class), 1122);
        }
        finish();
    }
}
