/*
 * A DiffUtil callback over two VideoModel lists. Items match when their uids are equal, and a
 * matched item counts as unchanged when its video name is the same. Changes to other fields, such
 * as the pinned flag, are therefore not reported as content changes.
 */
package com.dratalix.recorder.ui.videos;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class DiffCallback extends DiffUtil.Callback {

    List<VideoModel> oldVideos;
    List<VideoModel> newVideos;

    @Override
    public int getOldListSize() {
        return oldVideos.size();
    }

    @Override
    public int getNewListSize() {
        return newVideos.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldVideos.get(oldItemPosition).getUid() == (newVideos.get(newItemPosition).getUid());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldVideos.get(oldItemPosition).getVideoName().equals(newVideos.get(newItemPosition).getVideoName());
    }
}
