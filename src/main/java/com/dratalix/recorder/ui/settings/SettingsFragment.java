/*
 * Builds the settings screen from an XML preference resource and removes the audio, screenshot and
 * video categories that MainActivity says should not be shown. It keeps each dependent item
 * enabled or disabled to match its parent switch. While the fragment is started it listens to the
 * default SharedPreferences. Turning on the webcam, audio or overlay option starts a permission
 * request. If the permission is denied, the option is written back to false, a toast is shown, and
 * MainActivity is asked to update fragment 0. The overlay outcome returns through
 * onActivityResult, which re-reads the system state instead of reading the result code.
 */
package com.dratalix.recorder.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dratalix.recorder.MainActivity;
import com.dratalix.recorder.R;
import com.dratalix.recorder.RecorderService;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.Constants;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    private SettingsViewModel settingsViewModel;
    /**
     * The root screen, looked up by key in onCreatePreferences. setVisibility removes categories
     * from it, so it must be assigned before that call.
     */
    PreferenceScreen preferenceScreen;
    /**
     * The key given to onCreatePreferences, kept on the instance.
     */
    String rootKey;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.rootKey = rootKey;
        setPreferencesFromResource(R.xml.preferences, rootKey);
        preferenceScreen = findPreference("preference_screen");

        ((MainActivity) getActivity()).showEmptyState(false, -1);
        // Runs after preferenceScreen is assigned, because it removes categories from that screen.
        setVisibility();
        // Reads the stored values once, so a parent switch that is already off greys out its
        // dependent item on first display. Later changes go through onSharedPreferenceChanged.
        setState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so preference changes are only handled between
        // onStart and onStop.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each check runs on its own, and a category is removed only when MainActivity.shouldShow
     * returns false for the matching RecorderService intent type. Any mix of the three categories
     * can therefore remain.
     */
    private void setVisibility() {
        if (!MainActivity.shouldShow(RecorderService.INTENT_TYPE_AUDIO)) {
            PreferenceCategory audioCategory = findPreference("audio_category");
            preferenceScreen.removePreference(audioCategory);
        }
        if (!MainActivity.shouldShow(RecorderService.INTENT_TYPE_SCREENSHOT)) {
            PreferenceCategory screenshotCategory = findPreference("screenshot_category");
            preferenceScreen.removePreference(screenshotCategory);
        }
        if (!MainActivity.shouldShow(RecorderService.INTENT_TYPE_VIDEO)) {
            PreferenceCategory videoCategory = findPreference("video_category");
            preferenceScreen.removePreference(videoCategory);
        }
    }

    /**
     * A missing key defaults to true, so with no stored value every dependent item stays as
     * loaded. This method only disables items; re-enabling them happens in
     * onSharedPreferenceChanged.
     */
    private void setState() {
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("webcam_enabled", true) == false) {
            findPreference("webcam_start_automatically").setEnabled(false);
        }
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("overlay", true) == false) {
            findPreference("overlay_hide").setEnabled(false);
        }
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(Constants.TIMER_ENABLED, true) == false) {
            findPreference(Constants.TIMER_COUNT).setEnabled(false);
        }
    }

    /**
     * Calls MainActivity.updateFragment with 0. It runs after a permission denial has forced an
     * option back to false.
     */
    private void update() {
        ((MainActivity) getActivity()).updateFragment(0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only four keys are handled; a change to any other key does nothing here.
        if (key.equals("webcam_enabled")) {
            // A permission request starts only when the option was switched on and CAMERA is not
            // yet granted. Switching the option off never prompts.
            if (sharedPreferences.getBoolean(key, true) && !Utils.granted(getContext(), Manifest.permission.CAMERA)) {
                PermissionsReuquestActivity.request(getContext(), new String[]{Manifest.permission.CAMERA}, ((permissions, grantResults) -> {
                    // Only the first result is read, because exactly one permission was requested.
                    // On denial, commit writes false synchronously before update() runs.
                    if (grantResults[0] != PERMISSION_GRANTED) {
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .putBoolean("webcam_enabled", false)
                                .commit();
                        Toast.makeText(getActivity(), getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
                        update();
                    }
                }));
            }
            // The dependent item follows the stored value at once, even while the permission
            // request is still pending.
            if (!sharedPreferences.getBoolean(key, true)) {
                findPreference("webcam_start_automatically").setEnabled(false);
            } else {
                findPreference("webcam_start_automatically").setEnabled(true);
            }
        } else if (key.equals("audio")) {
            // Follows the same pattern as the webcam branch, but for RECORD_AUDIO. This option has
            // no dependent item to toggle.
            if (sharedPreferences.getBoolean(key, true) && !Utils.granted(getContext(), Manifest.permission.RECORD_AUDIO)) {
                PermissionsReuquestActivity.request(getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, ((permissions, grantResults) -> {
                    if (grantResults[0] != PERMISSION_GRANTED) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putBoolean("audio", false).commit();
                        Toast.makeText(getActivity(), getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
                        update();
                    }
                }));
            }
        } else if (key.equals("overlay")) {
            // Turning the overlay on asks for its permission on a system settings page. The outcome
            // arrives in onActivityResult.
            if (sharedPreferences.getBoolean(key, true) && !Settings.canDrawOverlays(getContext())) {
                // The package: URI opens the overlay permission page for this app. NO_HISTORY
                // keeps that page off the back stack once the user leaves it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // onActivityResult handles whatever comes back the same way, by checking
                // canDrawOverlays again.
                startActivityForResult(intent, 1234);
            }
            // Turning the overlay off hides the toolbar at once. Turning it on shows the toolbar
            // only if permission is already held; otherwise onActivityResult shows it after the
            // user grants permission.
            if (!sharedPreferences.getBoolean(key, true)) {
                findPreference("overlay_hide").setEnabled(false);
                ((MainActivity) getActivity()).hideOverlayToolbar();
            } else {
                findPreference("overlay_hide").setEnabled(true);
                if (Settings.canDrawOverlays(getContext())) {
                    ((MainActivity) getActivity()).showOverlayToolbar();
                }
            }
        } else if (key.equals(Constants.TIMER_ENABLED)) {
            // The timer count is enabled exactly when the timer switch is on.
            if (!sharedPreferences.getBoolean(key, true)) {
                findPreference(Constants.TIMER_COUNT).setEnabled(false);
            } else {
                findPreference(Constants.TIMER_COUNT).setEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");
        // The result code is ignored; the current canDrawOverlays state decides. A user who
        // granted permission and then pressed back still counts as accepted.
        if (!Settings.canDrawOverlays(getContext())) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean("overlay", false).commit();
            Toast.makeText(getActivity(), getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
            update();
        } else {
            Log.d(TAG, "onActivityResult: accepted");
            ((MainActivity) getActivity()).showOverlayToolbar();
        }
    }
}
