/*
 * Runs a first-launch intro on IntroActivity. It adds a consent slide only while "eula_accepted"
 * is unset and an overlay slide only while that permission is missing. pagesOrder records which
 * kind of page each slide index holds, so the navigation policy can block forward moves until that
 * page's condition is met. Back navigation and the back button do nothing. Accepting consent moves
 * to the overlay slide if one exists, otherwise it opens MainActivity. Pressing Enable sets
 * fromOverlay, so the next onResume opens MainActivity.
 */
package com.dratalix.recorder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.dratalix.recorder.MainActivity;
import com.dratalix.recorder.R;
import com.dratalix.recorder.ui.permissions.OverlayPermissionManager;

import java.util.ArrayList;

public class RecorderOptinActivity extends IntroActivity {
    private static final String TAG = "RecorderOptinActivity";
    private static final int PAGE_EULA = 0;
    private static final int PAGE_OVERLAY = 1;
    private static final int PAGE_PERMISSIONS = 2;
    OverlayPermissionManager overlayPermissionManager;
    SharedPreferences preferences;
    /**
     * Holds the page kind for each slide index. It is filled in the same order slides are added,
     * so index 0 is the consent page only when that slide was added.
     */
    private ArrayList<Integer> pagesOrder = new ArrayList<>();
    /**
     * Set when Enable is pressed and never cleared. It allows forward navigation from the overlay
     * page and makes onResume open MainActivity.
     */
    private boolean fromOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setFullscreen(true);
        super.onCreate(savedInstanceState);
        overlayPermissionManager = new OverlayPermissionManager(this);
        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The consent slide is added only until acceptance has been stored.
        if (!preferences.getBoolean("eula_accepted", false)) {
            pagesOrder.add(PAGE_EULA);
            addSlide(
                    new SimpleSlide.Builder()
                            .title(R.string.consent_title_string)
                            .ctaText(R.string.consent_description_string)
                            .image(R.drawable.ic_optin_eula)
                            .background(R.color.colorPrimary)
                            .backgroundDark(R.color.exo_black_opacity_70)
                            .scrollable(false)
                            .buttonCtaLabel("I accept")
                            .buttonCtaClickListener(view -> {
                                // Saved so later launches skip this slide. apply writes in the
                                // background.
                                preferences.edit().putBoolean("eula_accepted", true).apply();
                                // When no overlay slide is queued, acceptance ends the intro at
                                // once.
                                if (pagesOrder.contains(PAGE_OVERLAY))
                                    nextSlide();
                                else
                                    goToMainActivity();

                            })
                            .build());
        }
        if (!overlayPermissionManager.isGranted()) {
            pagesOrder.add(PAGE_OVERLAY);
            addSlide(
                    new SimpleSlide.Builder()

                            .title(R.string.overlay_permission_title)
                            .description(R.string.overlay_permission_description)
                            .image(R.drawable.ic_optin_overlay)
                            .background(R.color.colorPrimaryDark)
                            .showNeverAsk(preferences.getBoolean("eula_accepted", false))
                            .backgroundDark(R.color.exo_black_opacity_70)
                            .buttonCtaClickListener(view -> {
                                // Set before the request, so when this activity resumes, onResume
                                // moves on whether or not permission was granted.
                                fromOverlay = true;
                                overlayPermissionManager.requestOverlay();

                            })
                            .buttonCtaLabel("Enable")

                            .scrollable(false)
                            .build());
        }


        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int position) {
                // For example, with consent accepted earlier and overlay missing, pagesOrder is
                // [PAGE_OVERLAY]. Position 0 can then go forward only once permission is granted
                // or Enable was pressed.
                if (pagesOrder.get(position) == PAGE_EULA)
                    return preferences.getBoolean("eula_accepted", false);
                if (pagesOrder.get(position) == PAGE_OVERLAY)
                    return overlayPermissionManager.isGranted() || fromOverlay;
                return true;
            }

            @Override
            public boolean canGoBackward(int position) {
                // Moving back to an earlier slide is never allowed.
                return false;
            }
        });
    }

    /**
     * An empty override with no super call, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * finish removes this activity, so Back from MainActivity does not return to the intro.
     */
    private void goToMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fromOverlay)
            goToMainActivity();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
