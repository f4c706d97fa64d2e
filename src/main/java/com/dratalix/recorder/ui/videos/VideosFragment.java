/*
 * Shows the stored videos in a grid and handles the item actions reported by the adapter. The view
 * model's LiveData passes each new list to the RecorderAdapter, and then recent videos get a
 * NewItemDialog. Pin, rename and share write their changes back through the view model. Delete
 * removes the file, then the row. A click opens the video in an external viewer through a content
 * URI.
 */
package com.dratalix.recorder.ui.videos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.NewItemDialog;
import com.dratalix.recorder.ui.RecorderAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideosFragment extends Fragment implements RecorderAdapter.InteractionListener {
    private static final String TAG = "VideosFragment";
    private VideosViewModel videosViewModel;
    private RecorderAdapter adapter;
    private RecyclerView rv;
    private View root;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Scoped to this fragment, so the view model and its LiveData survive configuration
        // changes.
        videosViewModel =
                ViewModelProviders.of(this).get(VideosViewModel.class);
        root = inflater.inflate(R.layout.fragment_videos, container, false);
        // Must run before observing, because the observer passes data into the adapter that
        // setupRv creates.
        setupRv();
        // Bound to the view's lifecycle, so updates stop when the view is destroyed and start
        // again with the new view.
        videosViewModel.getVideosLiveData().observe(getViewLifecycleOwner(), new Observer<List<VideoModel>>() {
            @Override
            public void onChanged(@Nullable List<VideoModel> videoModels) {
                if (adapter != null) {
                    adapter.setData(videoModels);
                    checkForRecentVideo();
                }
            }
        });
        return root;
    }

    // Shows a dialog for every video created within the last three seconds
    private void checkForRecentVideo() {
        long now = System.currentTimeMillis();
        // getCreated is parsed as epoch milliseconds. For example, with now at 10000: created at
        // 8800 gives 1200 < 3000, so a dialog shows; created at 7000 gives exactly 3000, so no
        // dialog shows.
        for (VideoModel videoModel : (List<VideoModel>) adapter.getData()) {
            if (now - Long.parseLong(videoModel.getCreated()) < 3000) {
                showNewItemDialog(videoModel);
            }
        }
    }

    private void showNewItemDialog(VideoModel videoModel) {
        new NewItemDialog(getContext(), videoModel, this).show();
    }

    private void setupRv() {
        rv = root.findViewById(R.id.videos_rv);
        int orientation = getResources().getConfiguration().orientation;
        // Uses four columns in landscape and two otherwise. The orientation is read only when the
        // view is created.
        rv.setLayoutManager(new GridLayoutManager(getContext(), orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2));
        rv.setHasFixedSize(true);
        // The adapter starts with an empty list; the LiveData observer fills it.
        adapter = new RecorderAdapter<VideoModel>(getContext(), new ArrayList<>(), this, RecorderAdapter.TYPE_VIDEOS);
        rv.setAdapter(adapter);
    }

    @Override
    public void onPin(DataModel videoModel) {
        // The old value is captured before it is flipped, so the toast matches the new state: a
        // pinned item is unpinned and shows "Item unpinned".
        boolean pinned = videoModel.isPinned();
        ((VideoModel) videoModel).setPinned(!pinned);
        videosViewModel.update((VideoModel) videoModel);
        String msg = pinned ? "Item unpinned" : "Item pinned";
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        // Re-sorts the adapter's list right away instead of waiting for the next LiveData
        // emission.
        adapter.sort();
    }

    @Override
    public void onDelete(DataModel data) {
        Log.d(TAG, "onDelete: ");
        // The file is deleted before the row; the grid refreshes when the removal reaches the
        // LiveData.
        Utils.deleteFile(data.getPath());
        videosViewModel.remove((VideoModel) data);
    }

    @Override
    public void onShare(DataModel data) {
        VideoModel videoModel = (VideoModel) data;
        // A model with an empty URI is first registered in MediaStore from its file path. The
        // returned content URI is saved on the model, so later shares reuse it.
        if (videoModel.getUri().isEmpty()) {
            ContentValues values = new ContentValues(4);
            // MediaStore's DATE_ADDED is in seconds, hence the division by 1000.
            long current = System.currentTimeMillis() / 1000;
            values.put(MediaStore.Images.Media.DATE_ADDED, current);
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/*");
            values.put(MediaStore.MediaColumns.DATA, data.getPath());
            ContentResolver contentResolver = getContext().getContentResolver();
            videoModel.setVideoUri(contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values).toString());
            videosViewModel.update(videoModel);
        }
        ShareCompat.IntentBuilder.from(getActivity())
                .setStream(Uri.parse(videoModel.getUri()))
                .setType("video/*")
                .setChooserTitle("Share video...")
                .startChooser();
    }

    @Override
    public void onRename(DataModel data) {
        // Only opens the dialog; the chosen name arrives in the two-argument onRename.
        Utils.showRenameDialog(getContext(), data);
    }

    @Override
    public void onRename(DataModel data, String newName) {
        // The new name is set on the model and then stored; the grid updates through the LiveData.
        data.setName(newName);
        videosViewModel.update((VideoModel) data);
    }

    @Override
    public void onClick(DataModel data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Utils.getContentUri turns the file path into a content URI, and the read grant lets the
        // receiving app open it.
        intent.setDataAndType(Utils.getContentUri(getContext(), data.getPath()), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        // Only request code 112 together with RESULT_OK triggers a full redraw of the grid.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK)
            adapter.notifyDataSetChanged();
    }
}
