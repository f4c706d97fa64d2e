/*
 * Drives the main activity through a Host, the way a user would, and checks both the screen and
 * the Room tables behind it. Each test seeds rows with add or track, which write a real file on
 * shared storage and insert a model through RecorderRepository. It then calls launch, acts through
 * helpers such as tab, option, more and click, and reads the results back through rows, names and
 * query. setUp must run first: it resets the database and view-model singletons, marks the
 * start-up prompts as done, and makes repository writes and LiveData run inline. It also collects
 * every MediaPlayer the app creates into players.
 */
package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dratalix.recorder.Overlay.OverlayViewModel;
import com.dratalix.recorder.start.Host;
import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.NewItemDialog;
import com.dratalix.recorder.ui.PermissionsReuquestActivity;
import com.dratalix.recorder.ui.audio.AudioModel;
import com.dratalix.recorder.ui.audio.AudioPlayerController;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.settings.SettingsFragment;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.voice.VoiceModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as the user drives it: tabs, lists, the new-recording dialog, the players and
 * the settings, each from the app's start in the host with the opt-in already done.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Bottom-navigation item ids, one per tab. Tests pair TABS by index with parallel arrays of
     * names or MIME types, so the order VIDEOS, SHOTS, AUDIO, VOICE matters.
     */
    private static final int VIDEOS = R.id.navigation_videos;
    private static final int SHOTS = R.id.navigation_dashboard;
    private static final int AUDIO = R.id.navigation_audio;
    private static final int VOICE = R.id.navigation_voice;
    private static final int[] TABS = {VIDEOS, SHOTS, AUDIO, VOICE};
    /**
     * Base uid for seeded rows. Tests add 1000 per row, which keeps uids distinct and gives the
     * rows a known order.
     */
    private static final long T = 1_700_000_000_000L;
    /**
     * Key of the recording toolbar. It is passed to the overlay controller's getViewModel and
     * shown.
     */
    private static final String TOOLBAR = "ToolbarView";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app reads, because both use the test's application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled by the create listener in the order players are created. Tests treat the last entry
     * as the player of the track that was just tapped.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Stays null until launch runs, so main, tab and every other screen helper needs launch to
     * have been called first.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before the prefs are written, so the previous test's database is closed and a new
        // one is opened for this application.
        resetSingletons();
        // commit writes synchronously, so these flags are already stored when launch reads them
        // and the app goes straight to the main screen. main casts the top activity to
        // MainActivity, so it depends on that.
        prefs.edit().putBoolean("optin_shown", true).putBoolean("eula_accepted", true)
                .putBoolean("overlay_never_ask", true).commit();
        // Repository writes (AsyncTask) and Room's LiveData queries run at once on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Replaces the architecture-components executor for this test. tearDown restores it by
        // setting the delegate back to null.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                // Room's disk work runs inline, so a query result is ready as soon as the call
                // that triggered it returns.
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                // Posts to the main thread also run inline, so LiveData observers see a change
                // before the next assertion.
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                // Reports the test thread as the main thread, so code that checks which thread it
                // is on accepts it.
                return true;
            }
        });
        // Also catches players the app creates inside its own code, which the test could not reach
        // otherwise.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default executor so a later test does not inherit this test's inline one.
        ArchTaskExecutor.getInstance().setDelegate(null);
        // Closes this test's database so no open handle carries over to the next test.
        resetSingletons();
    }

    @Test
    public void tabsListTheirRowsTheFragmentExtraOpensATabAndAnEmptyListSaysSo() {
        // Launches with empty tables, so the first tab shown, videos, starts empty.
        launch();
        TextView empty = main().findViewById(R.id.empty_state_tv);
        assertEquals(List.of(), names());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.empty_videos), empty.getText().toString());

        // One name per tab, paired by index with TABS.
        String[] names = {"clip", "shot", "tune", "talk"};
        for (int i = 0; i < TABS.length; i++) {
            // Rows are added after launch. The inline LiveData still pushes them into the list
            // that is already showing.
            add(TABS[i], T, names[i]);
        }
        // The empty-state text hides as soon as the videos tab has a row.
        assertEquals(View.GONE, empty.getVisibility());
        for (int i = 0; i < TABS.length; i++) {
            tab(TABS[i]);
            assertEquals(List.of(names[i]), names());
        }
        // A screenshot just taken brings the main screen forward on its tab.
        Utils.openHomeActivity(host.service(), SHOTS);
        // Lets the intent from openHomeActivity reach the activity before its tab is checked.
        host.settle();
        assertEquals(SHOTS, ((BottomNavigationView) main().findViewById(R.id.nav_view)).getSelectedItemId());
        assertEquals(List.of("shot"), names());
    }

    @Test
    public void sortMenuOrdersByDateNameAndSizeTheSameChoiceReversesAndPinnedRowsLead() {
        // delta is pinned and also the largest at 40 bytes, so it stays first under every order,
        // even the ascending size sort where it would otherwise come last.
        add(VIDEOS, T, "delta", 40, true);
        add(VIDEOS, T + 1000, "beta", 30, false);
        add(VIDEOS, T + 2000, "alpha", 10, false);
        add(VIDEOS, T + 3000, "gamma", 20, false);
        launch();
        // The default order is newest first: gamma at T+3000, alpha at T+2000, beta at T+1000.
        assertEquals(List.of("delta", "gamma", "alpha", "beta"), names());
        option(R.id.action_sort_date);
        // Choosing date while date is already the order reverses it, oldest first: beta, alpha,
        // gamma.
        assertEquals(List.of("delta", "beta", "alpha", "gamma"), names());
        option(R.id.action_sort_name);
        assertEquals(List.of("delta", "alpha", "beta", "gamma"), names());
        option(R.id.action_sort_size);
        // Ascending size: alpha 10, gamma 20, beta 30. Choosing size again on the next line gives
        // beta, gamma, alpha.
        assertEquals(List.of("delta", "alpha", "gamma", "beta"), names());
        option(R.id.action_sort_size);
        assertEquals(List.of("delta", "beta", "gamma", "alpha"), names());
    }

    @Test
    public void rowMenuPinsAndUnpinsOnEveryTab() {
        for (int tab : TABS) {
            // Each tab gets old, mid and new, one second apart, so unpinned rows list as new, mid,
            // old.
            add(tab, T, "old");
            add(tab, T + 1000, "mid");
            add(tab, T + 2000, "new");
        }
        launch();
        for (int tab : TABS) {
            tab(tab);
            click(more("old"), R.id.action_pin);
            assertEquals("Item pinned", ShadowToast.getTextOfLatestToast());
            // Looked up by uid T, which is the row named old. query returns the value as text.
            assertEquals("1", query("SELECT is_pinned FROM " + table(tab) + " WHERE uid = ?", T));
            // The pinned row leads; the others keep their order.
            assertEquals(List.of("old", "new", "mid"), names());
            assertEquals(View.VISIBLE, row("old").findViewById(R.id.adapter_item_pin_iv).getVisibility());

            PopupMenu menu = more("old");
            // For a pinned row the same menu item is titled unpin.
            assertEquals(app.getString(R.string.unpin), menu.getMenu().findItem(R.id.action_pin).getTitle().toString());
            click(menu, R.id.action_pin);
            assertEquals("Item unpinned", ShadowToast.getTextOfLatestToast());
            assertEquals("0", query("SELECT is_pinned FROM " + table(tab) + " WHERE uid = ?", T));
            // Once unpinned, old drops back to its date place at the end.
            assertEquals(List.of("new", "mid", "old"), names());
            assertEquals(View.GONE, row("old").findViewById(R.id.adapter_item_pin_iv).getVisibility());
        }
    }

    @Test
    public void renameDialogSavesTheTypedName() {
        add(VIDEOS, T, "clip");
        launch();
        click(more("clip"), R.id.action_rename);
        // The rename dialog is the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText found depth-first in the dialog's window holds the name.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // The field starts filled with the current name.
        assertEquals("clip", input.getText().toString());
        input.setText("holiday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the repository write and the list update before the checks.
        host.settle();
        assertFalse(dialog.isShowing());
        assertEquals("holiday", query("SELECT video_name FROM VideoModel WHERE uid = ?", T));
        assertEquals(List.of("holiday"), names());
    }

    @Test
    public void rowMenuDeletesTheRowAndItsFileOnEveryTab() {
        // Keeps each tab's gone row in TABS order; remove(0) below takes them back out in that
        // same order.
        List<DataModel> rows = new ArrayList<>();
        for (int tab : TABS) {
            // Adding the tab id to the name keeps names unique across the tables.
            rows.add(add(tab, T, "gone" + tab));
            add(tab, T + 1000, "kept" + tab);
        }
        launch();
        for (int tab : TABS) {
            DataModel gone = rows.remove(0);
            tab(tab);
            click(more("gone" + tab), R.id.action_delete);
            assertEquals(List.of("kept" + tab), names());
            // query returns null when no row matches, so the row is gone from the table.
            assertNull(query("SELECT uid FROM " + table(tab) + " WHERE uid = ?", T));
            // Deleting a row also deletes its file.
            assertFalse(new File(gone.getPath()).exists());
        }
    }

    @Test
    public void longPressSelectsRowsAndTheSelectionBarDeletesThem() {
        String a = add(VIDEOS, T, "a").getPath();
        String b = add(VIDEOS, T + 1000, "b").getPath();
        add(VIDEOS, T + 2000, "c");
        launch();
        View bar = main().findViewById(R.id.selection_toolbar);
        TextView amount = main().findViewById(R.id.selection_amount_tv);
        assertEquals(View.GONE, bar.getVisibility());
        // A long press starts selection mode and reports that it consumed the event.
        assertTrue(row("a").performLongClick());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1 selected", amount.getText().toString());
        row("b").performClick();
        assertEquals("2 selected", amount.getText().toString());
        row("c").performClick();
        // A second tap on the same row takes it back out of the selection, so the count stays at
        // 2.
        row("c").performClick();
        assertEquals("2 selected", amount.getText().toString());
        host.settle();
        // Taps made in selection mode select rows and open no viewer.
        assertTrue(host.systemScreens.isEmpty());

        // Deletes both selected rows and both their files, and closes the selection bar.
        main().findViewById(R.id.selection_delete_btn).performClick();
        host.settle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(List.of("c"), names());
        assertFalse(new File(a).exists());
        assertFalse(new File(b).exists());
    }

    @Test
    public void shareAndOpenHandTheRowsFileToAnotherApp() {
        // types is paired by index with tabs, and files with both. Videos come last here, so files
        // index 3 is the video and index 0 the screenshot.
        int[] tabs = {SHOTS, AUDIO, VOICE, VIDEOS};
        String[] types = {"image/*", "audio/*", "audio/*", "video/*"};
        List<String> files = new ArrayList<>();
        for (int tab : tabs) {
            files.add(add(tab, T, "item" + tab).getPath());
        }
        launch();
        for (int i = 0; i < tabs.length; i++) {
            tab(tabs[i]);
            row("item" + tabs[i]).findViewById(R.id.adapter_item_ic_share).performClick();
            host.settle();
            // Each share adds one chooser to systemScreens, so the i-th tab's chooser is at index
            // i.
            Intent chooser = host.systemScreens.get(i);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(types[i], send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            if (tabs[i] == VIDEOS) {
                // A video is shared by its stored content URI, so only the scheme is checked.
                // Other types are resolved back to their file by assertOpens.
                assertEquals("content", stream.getScheme());
            } else {
                assertOpens(files.get(i), stream);
            }
        }
        // A tap opens a video or a screenshot in a viewer, which may read it.
        String[][] viewed = {{"video/mp4", files.get(3)}, {"image/*", files.get(0)}};
        // The share loop ended on the videos tab, so this row is on the screen that is showing.
        row("item" + VIDEOS).performClick();
        tab(SHOTS);
        row("item" + SHOTS).performClick();
        host.settle();
        for (int i = 0; i < 2; i++) {
            // The four choosers took indices 0 to 3, so the two viewers follow at 4 and 5, video
            // first.
            Intent view = host.systemScreens.get(4 + i);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(viewed[i][0], view.getType());
            assertOpens(viewed[i][1], view.getData());
            // The viewer gets the read grant for the URI.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void newRecordingDialogShowsTheLengthOpensPinsRenamesSharesAndDeletesWhicheverTabWasShown() {
        // Allows the overlay, so the toolbar that recordScreen taps can show.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // 3.1 s of recording shows as 0:03; whole seconds are kept.
        String path = recordScreen(3100);
        NewItemDialog dialog = newItemDialog(path);
        // The dialog shows the same length as the newest list row.
        assertEquals("0:03", text(dialog.findViewById(android.R.id.content), R.id.video_duration));
        assertEquals("0:03", text(rows().get(0), R.id.video_duration));
        dialog.findViewById(R.id.video_img).performClick();
        host.settle();
        // This is the first system screen of the test, so it sits at index 0.
        assertEquals(Intent.ACTION_VIEW, host.systemScreens.get(0).getAction());
        assertOpens(path, host.systemScreens.get(0).getData());
        // The length is stored as text, in the same form as shown.
        assertEquals("0:03", query("SELECT video_length FROM VideoModel WHERE video_path = ?", path));
        dialog.findViewById(R.id.adapter_item_pin_iv).performClick();
        host.settle();
        assertEquals("Item pinned", ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("SELECT is_pinned FROM VideoModel WHERE video_path = ?", path));
        // Pinning from the dialog leaves the dialog open; saving on the next lines closes it.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.video_name)).setText("trip");
        dialog.findViewById(R.id.video_save).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        assertEquals("trip", query("SELECT video_name FROM VideoModel WHERE video_path = ?", path));

        tab(VOICE);
        path = recordScreen(1000);
        // Although the voice tab was showing, the new-recording flow brings the main screen back
        // on the videos tab.
        assertEquals(VIDEOS, ((BottomNavigationView) main().findViewById(R.id.nav_view)).getSelectedItemId());
        dialog = newItemDialog(path);
        dialog.findViewById(R.id.adapter_item_ic_share).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        // The chooser is the latest system screen, and the shared item is inside it.
        Intent send = host.systemScreens.get(host.systemScreens.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the URI stored in the row.
        assertEquals(Uri.parse(query("SELECT video_uri FROM VideoModel WHERE video_path = ?", path)),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        path = recordScreen(1000);
        dialog = newItemDialog(path);
        dialog.findViewById(R.id.adapter_item_ic_delete).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        // Deleting from the dialog removes both the row and the file.
        assertNull(query("SELECT uid FROM VideoModel WHERE video_path = ?", path));
        assertFalse(new File(path).exists());
    }

    @Test
    public void voiceAndDeviceAudioRecordedOnTheToolbarShowTheToolbarAndTheirLengthAndPlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // The view model of the toolbar that the service shows.
        OverlayViewModel toolbar = host.service().getOverlayController().getViewModel(TOOLBAR);
        Screen.tap(toolbar, "Voice");
        host.settle();
        assertRecordingOn(toolbar);
        // Advances the host's clock 3.1 s, which is shown as 0:03.
        host.advance(Duration.ofMillis(3100));
        Screen.tap(toolbar, "Stop");
        host.settle();
        // Stopping a voice recording opens its tab.
        assertEquals(VOICE, ((BottomNavigationView) main().findViewById(R.id.nav_view)).getSelectedItemId());
        // The pattern is a plain string here; the device-audio loop passes a regex.
        assertRecordingPlays("0:03");

        // The first capture of the device's audio asks for the consent; the next starts at once.
        for (int consent = 1; consent >= 0; consent--) {
            // The toolbar has to be expanded before Audio can be tapped.
            OverlayTest.expand(toolbar);
            Screen.tap(toolbar, "Audio");
            host.settle();
            if (consent == 1) {
                // First pass only: grant the runtime permissions, then accept the capture consent
                // screen with RESULT_OK.
                host.answerPermissions(true).answerSystemScreen(Activity.RESULT_OK);
            }
            assertRecordingOn(toolbar);
            // Device audio runs in real time, so the test waits in real time rather than advancing
            // the host's clock.
            Thread.sleep(1500);
            Screen.tap(toolbar, "Stop");
            host.settle();
            // Stopping a device-audio recording opens the audio tab.
            assertEquals(AUDIO, ((BottomNavigationView) main().findViewById(R.id.nav_view)).getSelectedItemId());
            // Recorded in real time: a second and a half, and what the host took to stop it.
            assertRecordingPlays("0:0[12]");
        }
    }

    @Test
    public void aTappedTrackPlaysPausesSeeksSkipsAroundTheListAndRewindsWhenDoneAndLeavingFreesThePlayer() {
        for (int tab : new int[]{AUDIO, VOICE}) {
            // Three 5 s tracks per audio tab, newest last, so the list shows c, b, a.
            track(tab, T, "a");
            track(tab, T + 1000, "b");
            track(tab, T + 2000, "c");
        }
        launch();
        for (int tab : new int[]{AUDIO, VOICE}) {
            tab(tab);
            assertEquals(List.of("c", "b", "a"), names());
            // Tapping a row starts its track in the player panel.
            row("a").performClick();
            AudioPlayerController controller = controller();
            MediaPlayer player = players.get(players.size() - 1);
            SeekBar seekBar = controller.findViewById(R.id.audio_seekbar);
            assertPlaying(controller, player, "a");
            // Max is the track length in ms: 40000 data bytes at 8000 bytes per second is 5 s,
            // which gives 5000.
            assertEquals(5000, seekBar.getMax());
            // The play button toggles: the first tap pauses and the second plays again.
            controller.findViewById(R.id.audio_play_btn_wrapper).performClick();
            assertEquals(PAUSED, shadowOf(player).getState());
            controller.findViewById(R.id.audio_play_btn_wrapper).performClick();
            assertEquals(STARTED, shadowOf(player).getState());

            int next = R.id.audio_next_btn_wrapper;
            int previous = R.id.audio_previous_btn_wrapper;
            // Starting at a, the last row: next wraps to the first, c, then moves to b; previous
            // goes back to c, then wraps to the last, a.
            Object[][] steps = {{next, "c"}, {next, "b"}, {previous, "c"}, {previous, "a"}};
            for (Object[] step : steps) {
                controller.findViewById((Integer) step[0]).performClick();
                // The same player object plays every track; only its data source changes.
                assertPlaying(controller, player, (String) step[1]);
            }

            // Dragging the seek bar pauses and seeks; letting go plays again.
            controller.onStartTrackingTouch(seekBar);
            // fromUser true marks the change as a drag, so the player seeks to 2000 ms.
            controller.onProgressChanged(seekBar, 2000, true);
            host.settle();
            assertEquals(PAUSED, shadowOf(player).getState());
            assertEquals(2000, player.getCurrentPosition());
            controller.onStopTrackingTouch(seekBar);
            assertEquals(STARTED, shadowOf(player).getState());

            // From 2000 ms, 3000 ms more reaches the 5000 ms end, plus 200 ms of margin. At
            // completion the player pauses and rewinds to 0.
            host.advance(Duration.ofMillis(3000 + 200));
            assertEquals(PAUSED, shadowOf(player).getState());
            assertEquals(0, player.getCurrentPosition());
            // Unlike a device's, the shadow player reports the old position until a seek
            // completes, so the seek bar may keep it: the time shown is read after the seek.
            assertEquals("0:00", text(controller, R.id.audio_start_tv));

            // Rows deleted under the playing last one: skipping stays within the list, and does
            // nothing once the list is empty.
            click(more("c"), R.id.action_delete);
            // With c and b deleted, a is the only row left. previous stays on it and plays it
            // again.
            click(more("b"), R.id.action_delete);
            controller.findViewById(previous).performClick();
            assertPlaying(controller, player, "a");
            click(more("a"), R.id.action_delete);
            // Once the list is empty, next and previous leave the player as it was, still started
            // from the previous tap.
            controller.findViewById(next).performClick();
            controller.findViewById(previous).performClick();
            assertEquals(STARTED, shadowOf(player).getState());
        }
        // Leaving a list frees its player.
        tab(VIDEOS);
        // One player per audio tab visited: the audio tab's player, then the voice tab's.
        assertEquals(2, players.size());
        for (MediaPlayer player : players) {
            // END is the shadow state after release.
            assertEquals(END, shadowOf(player).getState());
        }
    }

    @Test
    public void aValueChosenInSettingsIsStoredAndUsedByTheRecorder() throws Exception {
        launch();
        // Opens the settings fragment in the navigation host.
        option(R.id.action_settings);
        ListPreference fps = settings().findPreference("fps");
        // A list preference shows its choices in a dialog.
        fps.performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Chooses the first entry.
        dialog.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertFalse(dialog.isShowing());
        // The stored value "0" differs from the shown summary "60". getFrameRate below turns "0"
        // into 60.
        assertEquals("0", prefs.getString("fps", null));
        assertEquals("60", fps.getSummary().toString());
        // getFrameRate is private, so it is called through reflection on the service's capture
        // manager.
        Method frameRate = ScreenCaptureManager.class.getDeclaredMethod("getFrameRate");
        frameRate.setAccessible(true);
        assertEquals(60, frameRate.invoke(host.service().getScreenCaptureManager()));
    }

    @Test
    public void turningWebcamOrAudioOnWithoutThePermissionAsksAndARefusalTurnsItOff() {
        // Both switches start off, so a click turns them on, which asks for the permission.
        prefs.edit().putBoolean("webcam_enabled", false).putBoolean("audio", false).commit();
        launch();
        option(R.id.action_settings);
        String[][] cases = {{"webcam_enabled", Manifest.permission.CAMERA}, {"audio", Manifest.permission.RECORD_AUDIO}};
        for (String[] c : cases) {
            settings().findPreference(c[0]).performClick();
            host.settle();
            // Turning a switch on without its permission brings up the permission request
            // activity.
            assertTrue(host.top() instanceof PermissionsReuquestActivity);
            // Only the one permission that this switch needs is requested.
            assertEquals(List.of(c[1]), Arrays.asList(shadowOf(host.top()).getLastRequestedPermission().requestedPermissions));
            host.answerPermissions(false);
            assertTrue("on top: " + host.top(), host.top() instanceof MainActivity);
            assertEquals(app.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
            // The default passed is true, so false here proves the app stored false rather than
            // leaving the key unset.
            assertFalse(prefs.getBoolean(c[0], true));
            assertFalse(((SwitchPreferenceCompat) settings().findPreference(c[0])).isChecked());
        }
    }

    /**
     * Refused first and then granted, so each case starts from the switch being off.
     */
    @Test
    public void overlayOnAsksForThePermissionARefusalTurnsItOffAGrantShowsTheToolbarAndOffHidesItAndItsTimer() throws InterruptedException {
        // The overlay switch starts off.
        prefs.edit().putBoolean("overlay", false).commit();
        launch();
        option(R.id.action_settings);
        for (boolean grant : new boolean[]{false, true}) {
            settings().findPreference("overlay").performClick();
            host.settle();
            // index 0 works on both passes because systemScreens is empty again after each answer,
            // as the assertion below checks.
            Intent screen = host.systemScreens.get(0);
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
            assertEquals("package:" + app.getPackageName(), screen.getDataString());
            // The toolbar does not show while the permission screen is open.
            assertFalse(host.service().getOverlayController().shown(TOOLBAR));
            // The permission is set before answering, and the answer is always RESULT_CANCELED.
            // The app therefore goes by the permission itself, not by the result code.
            ShadowSettings.setCanDrawOverlays(grant);
            host.answerSystemScreen(Activity.RESULT_CANCELED);
            // A refusal turns the switch off without asking again.
            assertTrue(host.systemScreens.isEmpty());
            // Default true again, so false proves a stored refusal.
            assertEquals(grant, prefs.getBoolean("overlay", true));
            assertEquals(grant, host.service().getOverlayController().shown(TOOLBAR));
        }

        // Turned off while it times a recording: it goes, and so does its timer.
        OverlayViewModel toolbar = host.service().getOverlayController().getViewModel(TOOLBAR);
        // Starts a voice recording so that the toolbar's timer is running.
        Screen.tap(toolbar, "Voice");
        host.settle();
        assertRecordingOn(toolbar);
        // Clicking the switch while it is on turns it off.
        settings().findPreference("overlay").performClick();
        host.settle();
        assertFalse(host.service().getOverlayController().shown(TOOLBAR));
        assertFalse(prefs.getBoolean("overlay", true));
        // No window left among the host's windows is an overlay view model.
        assertTrue(OverlayTest.windows(host).stream().noneMatch(view -> view instanceof OverlayViewModel));
        // Its last tick may still land; after that the time shown stays.
        Thread.sleep(500);
        host.settle();
        // The time after any late tick has landed.
        String time = text(toolbar, R.id.duration_tv);
        // Waits longer than a second, so a timer that was still running would change the time
        // shown.
        Thread.sleep(1100);
        host.settle();
        assertEquals(time, text(toolbar, R.id.duration_tv));
    }

    @Test
    public void dependentSettingsFollowTheSwitchTheyDependOn() {
        // The camera is granted and overlays are allowed, so turning a switch on opens no system
        // screen, which the last line checks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // All three parent switches start off, so each dependent starts disabled.
        prefs.edit().putBoolean("webcam_enabled", false).putBoolean("overlay", false)
                .putBoolean("timer_enabled", false).commit();
        launch();
        option(R.id.action_settings);
        String[][] pairs = {{"webcam_enabled", "webcam_start_automatically"}, {"overlay", "overlay_hide"},
                {"timer_enabled", "timer_count"}};
        for (String[] pair : pairs) {
            Preference dependent = settings().findPreference(pair[1]);
            // The message names the dependent preference if the check fails.
            assertFalse(pair[1], dependent.isEnabled());
            // Each click toggles the parent: on, then off again.
            settings().findPreference(pair[0]).performClick();
            assertTrue(pair[1], dependent.isEnabled());
            settings().findPreference(pair[0]).performClick();
            assertFalse(pair[1], dependent.isEnabled());
        }
        assertTrue(host.systemScreens.isEmpty());
    }

    // --- the host and the screen

    private void launch() {
        // A new Host for each launch; launch returns it once the app has started.
        host = new Host().launch();
    }

    private MainActivity main() {
        // The cast throws if some other activity is on top.
        return (MainActivity) host.top();
    }

    private void tab(int itemId) {
        // Taps the tab's item in the bottom navigation, then settles so the tab's fragment and
        // list are in place.
        main().findViewById(R.id.nav_view).findViewById(itemId).performClick();
        host.settle();
    }

    /** The toolbar shows the recording: its time, Pause and Stop. */
    private static void assertRecordingOn(OverlayViewModel toolbar) {
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.duration_tv).getVisibility());
        assertTrue(Screen.texts(toolbar).contains("Pause"));
        assertTrue(Screen.texts(toolbar).contains("Stop"));
    }

    /** The newest row shows the length of the recording, and a tap plays it. */
    private void assertRecordingPlays(String expected) throws InterruptedException {
        View newest = rows().get(0);
        String length = text(newest, R.id.video_duration);
        assertTrue(length, length.matches(expected));
        // Tapping the newest row plays it in the panel, with the row's name and length.
        newest.performClick();
        AudioPlayerController controller = controller();
        assertEquals(text(newest, R.id.video_name), text(controller, R.id.audio_track_name));
        assertEquals(length, text(controller, R.id.audio_end_tv));
        assertEquals(STARTED, shadowOf(players.get(players.size() - 1)).getState());
        // Advances the clock 1 s of playback, so the start time should read 0:01.
        host.advance(Duration.ofMillis(1000));
        // The progress is read on the player's own thread, in real time.
        Thread.sleep(100);
        host.settle();
        assertEquals("0:01", text(controller, R.id.audio_start_tv));
    }

    /** The app's content: URI stands for the file, which another app may then read. */
    private void assertOpens(String path, Uri uri) {
        assertEquals("content", uri.getScheme());
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The display name and size the provider reports match the file on disk.
            assertEquals(new File(path).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(path).length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private void assertPlaying(AudioPlayerController controller, MediaPlayer player, String name) {
        assertEquals(name, text(controller, R.id.audio_track_name));
        // Tracks are saved as name plus ".m4a", the extension add uses for both audio tabs.
        assertEquals(DataSource.toDataSource(file(name + ".m4a").getPath()), shadowOf(player).getDataSource());
        assertEquals(STARTED, shadowOf(player).getState());
    }

    /** Chooses an item of the options menu the activity inflates. */
    private void option(int itemId) {
        Menu menu = new MenuBuilder(main());
        main().onCreateOptionsMenu(menu);
        // onOptionsItemSelected has to report the item as handled.
        assertTrue(main().onOptionsItemSelected(menu.findItem(itemId)));
        host.settle();
    }

    private SettingsFragment settings() {
        // Settings replace the list in the navigation host fragment.
        return (SettingsFragment) main().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private AudioPlayerController controller() {
        // The first player panel found depth-first under the navigation host, or null if none is
        // shown.
        return find(main().findViewById(R.id.nav_host_fragment), AudioPlayerController.class);
    }

    /** The list's rows in order, all bound on a tall list. */
    private List<View> rows() {
        RecyclerView rv = find(main().findViewById(R.id.nav_host_fragment), RecyclerView.class);
        // A 1080 by 20000 layout is tall enough for every test's rows to be bound at the same
        // time.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        // Sized by the adapter's count; a position that has no bound view stays null.
        View[] rows = new View[rv.getAdapter().getItemCount()];
        for (int i = 0; i < rv.getChildCount(); i++) {
            int position = rv.getChildAdapterPosition(rv.getChildAt(i));
            // Children not bound to a position, for example ones on their way out, report a
            // negative position and are skipped.
            if (position >= 0) {
                rows[position] = rv.getChildAt(i);
            }
        }
        return Arrays.asList(rows);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            // Every tab's row layout uses the video_name id for its title.
            names.add(text(row, R.id.video_name));
        }
        return names;
    }

    private View row(String name) {
        // An absent name gives index -1, and get then throws.
        return rows().get(names().indexOf(name));
    }

    /** Opens the row's "More" menu. */
    private PopupMenu more(String name) {
        row(name).findViewById(R.id.adapter_item_ic_more).performClick();
        // The row's More tap opens a popup menu; the shadow returns the latest one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu menu, int itemId) {
        // Calls the menu's click listener with the item directly, then settles so the change
        // reaches the list.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        host.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, parent before children; returns the first view of the type found, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // --- the data

    /**
     * Records the screen from the toolbar for that long after the countdown and stops it there;
     * the path of the video saved.
     */
    private String recordScreen(long millis) {
        // Consents to screen capture through the host.
        OverlayTest.consentToRecord(host);
        // A 3000 ms countdown runs before recording starts, so the clock is advanced by that plus
        // the recording length.
        host.advance(Duration.ofMillis(3000 + millis));
        OverlayViewModel toolbar = host.service().getOverlayController().getViewModel(TOOLBAR);
        // Stop appears only once the toolbar is expanded.
        OverlayTest.expand(toolbar);
        Screen.tap(toolbar, "Stop");
        host.settle();
        // The highest uid is the newest row, and query keeps only the first row.
        return query("SELECT video_path FROM VideoModel ORDER BY uid DESC");
    }

    /**
     * The first new-recording dialog that shows the video; the list may show more on its updates
     * within 3 s.
     */
    private NewItemDialog newItemDialog(String path) {
        // Matched by name rather than by path, because the dialog shows the name.
        String name = query("SELECT video_name FROM VideoModel WHERE video_path = ?", path);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog that is still showing and shows this video's name counts.
            if (dialog instanceof NewItemDialog && dialog.isShowing()
                    && text(dialog.findViewById(android.R.id.content), R.id.video_name).equals(name)) {
                return (NewItemDialog) dialog;
            }
        }
        throw new AssertionError("No dialog shows " + name);
    }

    /** A row whose file holds 5 s of 8 kHz 8-bit mono silence as WAV. */
    private void track(int tab, long uid, String name) {
        // 44-byte WAV header followed by 40000 data bytes, which stay zero.
        ByteBuffer wav = ByteBuffer.allocate(44 + 40000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 40000. The fmt chunk is 16 bytes: format 1 and 1 channel, then
        // 8000 Hz and 8000 bytes per second (8000 × 1 channel × 1 byte). Block align is 1 and
        // sample size 8 bits, and the data chunk is 40000 bytes, which at 8000 bytes per second
        // lasts 5 s.
        wav.put("RIFF".getBytes()).putInt(36 + 40000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(40000);
        // add first creates the file with 10 bytes; this writes over it with the WAV.
        try (FileOutputStream out = new FileOutputStream(add(tab, uid, name).getPath())) {
            out.write(wav.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private DataModel add(int tab, long uid, String name) {
        // Seeded rows default to 10 bytes, unpinned.
        return add(tab, uid, name, 10, false);
    }

    /** A row in the tab's table, with a file of that many bytes named as the row. */
    private DataModel add(int tab, long uid, String name, int bytes, boolean pinned) {
        // The file extension follows the tab: ".mp4" for videos, ".jpg" for screenshots, ".m4a"
        // for the two audio tabs.
        String path = file(name + (tab == VIDEOS ? ".mp4" : tab == SHOTS ? ".jpg" : ".m4a"), bytes);
        // The size is stored as text, so the sort tests rely on the byte count given here.
        String size = String.valueOf(bytes);
        // Inserts run inline through the overridden AsyncTask executor, so each row is in the
        // table when add returns.
        RecorderRepository repository = new RecorderRepository(app);
        if (tab == VIDEOS) {
            VideoModel model = new VideoModel(uid, name, path, "", size, "0", "", "");
            model.setPinned(pinned);
            repository.insert(model);
            return model;
        } else if (tab == SHOTS) {
            ScreenshotModel model = new ScreenshotModel(uid, name, path, size, "0", "", "");
            model.setPinned(pinned);
            repository.insert(model);
            return model;
        } else if (tab == AUDIO) {
            AudioModel model = new AudioModel(uid, name, path, 0);
            // The audio models are pinned through the public field rather than a setter.
            model.isPinned = pinned;
            repository.insert(model);
            return model;
        }
        // Any tab id not matched above is stored as a voice row.
        VoiceModel model = new VoiceModel(uid, name, path, size, "0", "", "", 0);
        model.isPinned = pinned;
        repository.insert(model);
        return model;
    }

    /** A file where the recorder keeps its captures, on shared storage. */
    private static File file(String name) {
        // Every tab's files go into the shared Movies folder, which is created if it is missing.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        folder.mkdirs();
        return new File(folder, name);
    }

    private static String file(String name, int bytes) {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            // Writes that many zero bytes, so the file's length equals bytes.
            out.write(new byte[bytes]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file(name).getPath();
    }

    private static String table(int tab) {
        // Any id that is not videos, screenshots or audio maps to VoiceModel.
        return tab == VIDEOS ? "VideoModel" : tab == SHOTS ? "ScreenshotModel" : tab == AUDIO ? "AudioModel" : "VoiceModel";
    }

    /** The first column of the first row of a query, or null. */
    private String query(String sql, Object... args) {
        // Runs on the same database the app uses. args are bound to the ? placeholders.
        try (Cursor cursor = AppDatabase.getDatabase(app).getOpenHelper().getReadableDatabase().query(sql, args)) {
            // getString returns a number column as text, so is_pinned comes back as "1" or "0".
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The database and the view models' factory are process-wide singletons that would keep an
     * earlier test's application, and so its database file: each test starts with new ones.
     */
    private static void resetSingletons() throws Exception {
        // The database singleton is read through reflection.
        Field database = AppDatabase.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((AppDatabase) database.get(null)).close();
        }
        database.set(null, null);
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Clearing the factory makes the next view models get the current test's application.
        factory.set(null, null);
    }
}
