/*
 * Holds one screenshot row and hands it to shared list code through DataModel's getters.
 * ScreenshotsDao_Impl writes every public field as a column, rebuilds each object with the
 * seven-argument constructor and then assigns isPinned on its own.
 */
package com.dratalix.recorder.ui.screenshots;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dratalix.recorder.ui.DataModel;

/**
 * Room entity for one screenshot, stored in table ScreenshotModel. It is also passed to the shared
 * list adapter as a DataModel.
 */
@Entity
public class ScreenshotModel extends DataModel {
    /**
     * getId and getCreated both return this value as decimal text, and the DAO's delete and update
     * find the row by it alone.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "screenshot_name")
    public String screenshotName;

    @ColumnInfo(name = "screenshot_path")
    public String screenshotPath;

    @ColumnInfo(name = "screenshot_size")
    public String screenshotSize;

    @ColumnInfo(name = "screenshot_length")
    public String screenshotLength;

    @ColumnInfo(name = "screenshot_thumbnail")
    public String thumbnailPath;

    @ColumnInfo(name = "screenshot_id")
    public String screenshotId;

    @ColumnInfo(name = "is_pinned")
    public boolean isPinned;

    /**
     * Takes every column except is_pinned, so a new object starts unpinned (false) until the field
     * is set, as the DAO does after reading a row.
     */
    public ScreenshotModel(long uid, String screenshotName, String screenshotPath, String screenshotSize, String screenshotLength, String thumbnailPath, String screenshotId) {
        this.uid = uid;
        this.screenshotName = screenshotName;
        this.screenshotPath = screenshotPath;
        this.screenshotSize = screenshotSize;
        this.screenshotLength = screenshotLength;
        this.thumbnailPath = thumbnailPath;
        this.screenshotId = screenshotId;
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
        return screenshotPath;
    }

    @Override
    public String getName() {
        return screenshotName;
    }

    @Override
    public String getSize() {
        return screenshotSize;
    }

    /**
     * Not a separate timestamp: for uid 42 this and getId both return "42".
     */
    @Override
    public String getCreated() {
        return getId();
    }

    @Override
    public String getId() {
        return String.valueOf(uid);
    }

    @Override
    public void setName(String name) {
        this.screenshotName = name;
    }
}
