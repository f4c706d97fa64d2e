/*
 * An AndroidViewModel that opens the private SharedPreferences file named by PREFS_NAME once, from
 * the application, when it is constructed.
 */
package com.dratalix.recorder.ui.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class SettingsViewModel extends AndroidViewModel {
    private static final String PREFS_NAME = "recorder_settings";
    private SharedPreferences preferences;

    public SettingsViewModel(@NonNull Application application) {
        super(application);
        preferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

}
