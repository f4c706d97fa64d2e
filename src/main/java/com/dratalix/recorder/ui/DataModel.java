/*
 * Abstract row item that RecorderAdapter sorts, displays and hands to its listener. setName is its
 * only declared mutator.
 */
package com.dratalix.recorder.ui;

public abstract class DataModel {
    public abstract String getPath();

    public abstract String getId();

    public abstract String getCreated();

    public abstract String getSize();

    public abstract String getName();

    public abstract boolean isPinned();

    public abstract void setName(String newName);
}
