/*
 * Checks that each of the four row kinds (video, screenshot, audio and voice) survives a round
 * trip through RecorderRepository: insert, read back, update and remove. One generic helper runs
 * the whole sequence and takes the kind's list getter and its insert and remove overloads as
 * method references. The helper waits on the LiveData lists with Rows.await, because the writes
 * land asynchronously. Every table is emptied before each test, so the helper's row counts start
 * from zero.
 */
package com.dratalix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.audio.AudioModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.voice.VoiceModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class RecorderRepositoryTest {
    /**
     * Every repository built in a test gets this same application, so they all reach the one
     * database through AppDatabase.getDatabase(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDatabase() {
        // The helper waits for a list of exactly one row, so rows left over from another test
        // would stop that condition from ever holding.
        AppDatabase.getDatabase(app).clearAllTables();
    }

    @Test
    public void videoRows() {
        VideoModel video = new VideoModel(1000, "video", "/v.mp4", "content://v/1", "1 MB", "0:05", "/v.png", "");
        // The generic type VideoModel selects the video overloads of insert and remove that these
        // references point to.
        List<VideoModel> rows = storesRenamesPinsAndRemoves(RecorderRepository::getAllVideos, RecorderRepository::insert,
                RecorderRepository::remove, video, v -> v.setPinned(true));
        // These rows were read after the update, so the check shows that the thumbnail and URI
        // survive an update and not only an insert.
        assertEquals("/v.png", rows.get(0).getThumbnailPath());
        assertEquals("content://v/1", rows.get(0).getUri());
    }

    @Test
    public void screenshotRows() {
        ScreenshotModel screenshot = new ScreenshotModel(2000, "shot", "/s.jpg", "2mb", "", "", "");
        storesRenamesPinsAndRemoves(RecorderRepository::getAllScreenshots, RecorderRepository::insert,
                RecorderRepository::remove, screenshot, s -> s.setPinned(true));
    }

    @Test
    public void audioRows() {
        AudioModel audio = new AudioModel(3000, "audio", "/a.wav", 0xFF00FF00);
        List<AudioModel> rows = storesRenamesPinsAndRemoves(RecorderRepository::getAllAudios, RecorderRepository::insert,
                RecorderRepository::remove, audio, a -> a.setPinned(true));
        // The colour passed to the constructor must come back unchanged after the update.
        assertEquals(0xFF00FF00, rows.get(0).getColor());
    }

    @Test
    public void voiceRows() {
        VoiceModel voice = new VoiceModel(4000, "voice", "/m.mp4", "", "", "", "", 0xFF0000FF);
        storesRenamesPinsAndRemoves(RecorderRepository::getAllVoices, RecorderRepository::insert,
                RecorderRepository::remove, voice, v -> v.setPinned(true));
    }

    /**
     * Inserts the row, renames and pins it through update, then removes it; a new repository on
     * the same app reads the stored rows. Returns the rows as read after the update.
     */
    private <T extends DataModel> List<T> storesRenamesPinsAndRemoves(Function<RecorderRepository, LiveData<List<T>>> all,
            BiConsumer<RecorderRepository, T> insert, BiConsumer<RecorderRepository, T> remove, T row, Consumer<T> pin) {
        RecorderRepository repository = new RecorderRepository(app);
        insert.accept(repository, row);
        // The insert does not finish before this line, so the helper polls until the list holds
        // one row.
        List<T> rows = Rows.await(all.apply(repository), list -> list.size() == 1);
        assertEquals(row.getName(), rows.get(0).getName());
        assertEquals(row.getPath(), rows.get(0).getPath());
        // The id given in the constructor is kept by the store, so later calls with the same
        // object address the stored row.
        assertEquals(row.getId(), rows.get(0).getId());

        // The same object is changed and passed to update; the pin step differs by kind only in
        // its type.
        row.setName("renamed");
        pin.accept(row);
        repository.update(row);
        // A new repository reads from the database rather than from the first repository's state,
        // and the wait ends on the pinned flag because the update lands later; get(0) holds
        // because the row was inserted above.
        rows = Rows.await(all.apply(new RecorderRepository(app)), list -> list.get(0).isPinned());
        assertEquals("renamed", rows.get(0).getName());

        remove.accept(repository, row);
        // The wait ends only on an empty list, and the assertion checks the list it returns.
        assertTrue(Rows.await(all.apply(repository), List::isEmpty).isEmpty());
        // The rows are those read after the update but before the removal, so callers can check
        // the updated row's fields.
        return rows;
    }
}
