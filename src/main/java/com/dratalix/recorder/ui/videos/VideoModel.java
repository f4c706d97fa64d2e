package com.dratalix.recorder.ui.videos;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dratalix.recorder.ui.DataModel;

/**
 * Room entity for one screen recording, stored in table VideoModel. It is also passed to the
 * shared list adapter as a DataModel.
 */
@Entity
public class VideoModel extends DataModel {
    /**
     * Primary key. New recordings use the creation time in milliseconds, which getCreated
     * returns.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "video_name")
    public String videoName;

    @ColumnInfo(name = "video_path")
    public String videoPath;

    @ColumnInfo(name = "video_size")
    public String videoSize;

    @ColumnInfo(name = "video_length")
    public String videoLength;

    @ColumnInfo(name = "video_thumbnail")
    public String thumbnailPath;

    @ColumnInfo(name = "video_id")
    public String videoId;

    /**
     * Stored as 0 or 1. The constructor does not set it, so a new instance is unpinned until
     * setPinned is called.
     */
    @ColumnInfo(name = "is_pinned")
    public boolean isPinned;

    /**
     * MediaStore content URI as text. Empty until the video is added to MediaStore.
     */
    @ColumnInfo(name = "video_uri")
    public String videoUri;

    /**
     * Room calls this constructor when reading rows and assigns isPinned afterwards. The URI comes
     * fourth, before the size, unlike the column order.
     */
    public VideoModel(long uid, String videoName, String videoPath, String videoUri, String videoSize, String videoLength, String thumbnailPath, String videoId) {
        this.uid = uid;
        this.videoName = videoName;
        this.videoPath = videoPath;
        this.videoUri = videoUri;
        this.videoSize = videoSize;
        this.videoLength = videoLength;
        this.thumbnailPath = thumbnailPath;
        this.videoId = videoId;
    }

    @Override
    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean isPinned) {
        this.isPinned = isPinned;
    }

    public long getUid() {
        return uid;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getUri() {
        return videoUri;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    @Override
    public String getPath() {
        return videoPath;
    }

    @Override
    public String getName() {
        return videoName;
    }

    @Override
    public String getSize() {
        return videoSize;
    }

    /**
     * Returns the uid as text, the same value as getId. VideosFragment parses it as the creation
     * time in milliseconds.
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
        this.videoName = name;
    }
}
