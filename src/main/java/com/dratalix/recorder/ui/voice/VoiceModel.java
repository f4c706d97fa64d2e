/*
 * Room entity holding one voice recording per row of the VoiceModel table: the file's path,
 * display name, size, length, thumbnail path, id string, color and pinned flag. Room maps the
 * public fields by their ColumnInfo names. VoiceDao_Impl builds instances through the
 * eight-argument constructor and sets isPinned afterwards. The class also implements DataModel, so
 * the shared list adapter and the fragment can read name, path, size, id and pinned state without
 * knowing the concrete type.
 */
package com.dratalix.recorder.ui.voice;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dratalix.recorder.ui.DataModel;

@Entity
public class VoiceModel extends DataModel{
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "voice_name")
    public String voiceName;

    @ColumnInfo(name = "voice_path")
    public String voicePath;

    /**
     * Size and length are held as strings rather than numbers and are stored as TEXT.
     */
    @ColumnInfo(name = "voice_size")
    public String voiceSize;

    @ColumnInfo(name = "voice_length")
    public String voiceLength;

    @ColumnInfo(name = "voice_thumbnail")
    public String thumbnailPath;

    @ColumnInfo(name = "voice_id")
    public String voiceId;

    @ColumnInfo(name = "color")
    public int color;

    /**
     * Not set by the constructor, so it starts false until the DAO or setPinned assigns it.
     */
    @ColumnInfo(name = "is_pinned")
    public boolean isPinned;

    public VoiceModel(long uid, String voiceName, String voicePath, String voiceSize, String voiceLength, String thumbnailPath, String voiceId, int color) {
        this.uid = uid;
        this.voiceName = voiceName;
        this.voicePath = voicePath;
        this.voiceSize = voiceSize;
        this.voiceLength = voiceLength;
        this.thumbnailPath = thumbnailPath;
        this.voiceId = voiceId;
        this.color = color;
    }

    @Override
    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean isPinned) {
        this.isPinned = isPinned;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(String voiceSize) {
        this.voiceSize = voiceSize;
    }

    public String getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(String voiceLength) {
        this.voiceLength = voiceLength;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    @Override
    public String getPath() {
        return voicePath;
    }

    @Override
    public String getName() {
        return voiceName;
    }

    @Override
    public String getSize() {
        return voiceSize;
    }

    /**
     * Reports the uid as a decimal string, the same value getId returns.
     */
    @Override
    public String getCreated() {
        return getId();
    }

    @Override
    public String getId() {
        // For example, uid 42 gives "42".
        return String.valueOf(uid);
    }

    @Override
    public void setName(String name) {
        this.setVoiceName(name);
    }
}
