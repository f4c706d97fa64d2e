package com.dratalix.recorder.ui.screenshots;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room access to ScreenshotModel rows. getAll returns LiveData that refreshes when the table
 * changes. The other methods run synchronously on the caller's thread.
 */
@Dao
public interface ScreenshotsDao {

    @Insert
    void insertAll(ScreenshotModel... screenshots);

    @Delete
    void delete(ScreenshotModel screenshot);

    @Update
    void update(ScreenshotModel screenshotModel);

    @Query("SELECT * FROM screenshotmodel")
    LiveData<List<ScreenshotModel>> getAll();
}
