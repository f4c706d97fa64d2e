package com.dratalix.recorder.ui.audio;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dratalix.recorder.ui.DataModel;

/**
 * Room entity for one audio recording, stored in table AudioModel. It is also passed to the shared
 * list adapter as a DataModel.
 */
@Entity
public class AudioModel extends DataModel {
    /**
     * Primary key. Delete and update find the row by this value alone.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "audio_name")
    public String audioName;

    /**
     * Private, so the DAO reads it through getAudioPath and Room sets it through the constructor.
     */
    @ColumnInfo(name = "audio_path")
    private String audioPath;

    @ColumnInfo(name = "color")
    private int color;

    /**
     * Stored as 0 or 1. The constructor does not set it, so a new instance is unpinned until
     * setPinned is called.
     */
    @ColumnInfo(name = "is_pinned")
    public boolean isPinned;

    /**
     * Room calls this constructor when reading rows and assigns isPinned afterwards.
     */
    public AudioModel(long uid, String audioName, String audioPath, int color) {
        this.uid = uid;
        this.audioName = audioName;
        this.audioPath = audioPath;
        this.color = color;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean isPinned) {
        this.isPinned = isPinned;
    }

    @Override
    public String getPath() {
        return audioPath;
    }

    @Override
    public String getName() {
        return audioName;
    }

    /**
     * No size is stored for audio, so this is always empty text. The list shows the size it reads
     * from the file.
     */
    @Override
    public String getSize() {
        return "";
    }

    /**
     * Returns the uid as text, the same value as getId.
     */
    @Override
    public String getCreated() {
        return getId();
    }

    @Override
    public String getId() {
        return String.valueOf(uid);
    }

    /**
     * Changes only this object. The new name is kept only after it is written through the DAO's
     * update.
     */
    @Override
    public void setName(String name) {
        this.audioName = name;
    }
}
