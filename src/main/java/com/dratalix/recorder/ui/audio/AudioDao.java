/*
 * Declares the Room operations on the audio table: inserting, deleting and updating AudioModel
 * rows, and a query for all rows as LiveData that is refreshed when the table changes.
 */
package com.dratalix.recorder.ui.audio;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AudioDao {
    @Insert
    public void insertAll(AudioModel... audios);

    @Delete
    public void delete(AudioModel audio);

    @Update
    public void update(AudioModel audioModel);

    @Query("SELECT * FROM audiomodel")
    public LiveData<List<AudioModel>> getAll();
}
