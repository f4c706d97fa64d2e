/*
 * Robolectric tests for which screen the app shows at launch, driven through the Host helper. The
 * first test starts from fresh preferences and walks the whole path: it accepts the EULA, reaches
 * the overlay-permission slide, opens the system overlay settings and answers them. The other two
 * tests write the opt-in flags into the default shared preferences before launching. They check
 * that the main screen opens directly, or that only the overlay slide is shown, with its "Never
 * ask again" choice.
 */
package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.dratalix.recorder.start.Host;
import com.dratalix.recorder.ui.RecorderOptinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OptinTest {

    @Test
    public void firstRunAcceptsTheEulaThenAllowsOverlaysAndOpensTheMainScreen() {
        Host host = new Host().launch();
        assertTrue(host.top() instanceof RecorderOptinActivity);
        Screen.tap(root(host), "I accept");
        host.settle();
        assertTrue(Screen.texts(root(host)).contains(host.app.getString(R.string.overlay_permission_title)));

        Screen.tap(root(host), "Enable");
        host.settle();
        // The first system screen the host recorded must be the overlay-permission settings intent
        // that "Enable" started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.systemScreens.get(0).getAction());
        // The permission is granted before the settings screen returns, and the answer below is a
        // cancel. The main screen is still expected, so the test depends on this permission flag
        // and not on the returned result code.
        ShadowSettings.setCanDrawOverlays(true);
        host.answerSystemScreen(Activity.RESULT_CANCELED);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreen() {
        // commit() writes synchronously, so the flags are stored before Host launches the app; all
        // three flags together lead straight to MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true)
                .putBoolean("overlay_never_ask", true).commit();
        assertTrue(new Host().launch().top() instanceof MainActivity);
    }

    @Test
    public void withTheEulaAcceptedOnlyTheOverlaySlideShows() {
        // Without overlay_never_ask, only the EULA slide is skipped; the overlay slide still
        // appears with its "Never ask again" option.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("optin_shown", true).putBoolean("eula_accepted", true).commit();
        Host host = new Host().launch();
        String texts = Screen.texts(root(host));
        assertTrue(texts.contains(host.app.getString(R.string.overlay_permission_title)));
        assertTrue(texts.contains("Never ask again"));
    }

    /**
     * The decor view of the top activity, so Screen searches the whole window, not just the
     * content layout.
     */
    private static android.view.View root(Host host) {
        return host.top().getWindow().getDecorView();
    }
}
