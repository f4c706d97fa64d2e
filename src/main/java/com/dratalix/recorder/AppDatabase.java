package com.dratalix.recorder;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dratalix.recorder.ui.audio.AudioDao;
import com.dratalix.recorder.ui.audio.AudioModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotsDao;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.videos.VideosDao;
import com.dratalix.recorder.ui.voice.VoiceDao;
import com.dratalix.recorder.ui.voice.VoiceModel;

/**
 * Room database holding the four media tables. Room builds the AppDatabase_Impl subclass, found by
 * name in this package.
 */
@Database(entities = {VideoModel.class, ScreenshotModel.class, AudioModel.class, VoiceModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "recorder_database";

    private static volatile AppDatabase INSTANCE;

    public abstract VideosDao videosDao();

    public abstract ScreenshotsDao screenshotsDao();

    public abstract AudioDao audioDao();

    public abstract VoiceDao voiceDao();

    /**
     * Builds the database on the first call and returns that same instance afterwards. The
     * application context is used so no activity is kept alive. Main-thread queries are allowed
     * because RecorderRepository.update and getVideo run on the caller's thread.
     */
    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock, so two threads cannot both build it.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
