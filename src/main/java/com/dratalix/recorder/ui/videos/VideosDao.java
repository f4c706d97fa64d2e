/*
 * A Room data-access interface for VideoModel rows. It offers batch insert, and delete and update
 * by entity. It also offers an observable query of all rows and a lookup of one row by uid.
 */
package com.dratalix.recorder.ui.videos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface VideosDao {

    @Insert
    void insertAll(VideoModel... videoModel);

    @Delete
    void delete(VideoModel videoModel);

    @Update
    public void update(VideoModel videoModel);

    @Query("SELECT * FROM videoModel")
    LiveData<List<VideoModel>> getAll();

    @Query("SELECT * FROM videomodel WHERE uid = :uid")
    public VideoModel getVideo(String uid);
}
