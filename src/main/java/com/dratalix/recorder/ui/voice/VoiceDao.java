/*
 * Room data access interface for voice records: a live query returning every row of voicemodel,
 * plus insert, delete and update of VoiceModel entities.
 */
package com.dratalix.recorder.ui.voice;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface VoiceDao {

    @Query("SELECT * FROM voicemodel")
    LiveData<List<VoiceModel>> getAll();
    @Insert
    void insertAll(VoiceModel... voices);
    @Delete
    void delete(VoiceModel voice);
    @Update
    void update(VoiceModel voiceModel);
}
