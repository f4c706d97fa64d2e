/*
 * Lists recorded audio items from the view model in a RecyclerView and drives a player card for
 * them. The view model's LiveData pushes each new list into the adapter. Row callbacks from the
 * adapter delete, share, rename or pin an item, and a row tap loads that item into the player and
 * starts it. The player's next and previous buttons call back here and step from selectedTrack,
 * the list index of the last tapped item, so they do nothing until a row has been tapped.
 */
package com.dratalix.recorder.ui.audio;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.RecorderAdapter;

import java.io.File;
import java.util.ArrayList;

public class AudioCaptureFragment extends Fragment implements RecorderAdapter.InteractionListener, AudioPlayerController.InteractionListener {

    private static final String TAG = "AudioCaptureFragment";

    private ConstraintLayout root;

    private RecyclerView rv;

    private RecorderAdapter adapter;

    private AudioCaptureViewModel audioCaptureViewModel;

    private AudioPlayerController audioPlayerController;

    /**
     * Index in the adapter's data of the track last tapped; -1 until a row is tapped, which onNext
     * and onPrevious treat as nothing to step from.
     */
    private int selectedTrack = -1;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        audioCaptureViewModel = ViewModelProviders.of(this).get(AudioCaptureViewModel.class);
        root = (ConstraintLayout) inflater.inflate(R.layout.fragment_audio, container, false);
        audioPlayerController = root.findViewById(R.id.audio_controller);
        audioPlayerController.setInteractionListener(this);
        setupRv();
        // Observing with the view lifecycle owner stops updates once this view is destroyed, while
        // the fragment-scoped view model keeps the same LiveData when the view is recreated.
        audioCaptureViewModel.getAudios().observe(getViewLifecycleOwner(), audios -> {
            if (adapter != null) adapter.setData(audios);
        });
        return root;
    }

    private void setupRv() {
        rv = root.findViewById(R.id.audio_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setHasFixedSize(true);
        // Starts with an empty list; the real list arrives through the LiveData observer
        // registered after setupRv returns.
        adapter = new RecorderAdapter(getContext(), new ArrayList<>(), this, RecorderAdapter.TYPE_AUDIO);
        rv.setAdapter(adapter);
    }

    @Override
    public void onDelete(DataModel data) {
        // The file is deleted first and the log shows whether that succeeded; the database row is
        // removed either way.
        Log.d(TAG, "onClick: Delete " + new File(data.getPath()).delete());
        audioCaptureViewModel.remove((AudioModel) data);
    }

    @Override
    public void onShare(DataModel data) {
        Uri uri = Utils.getContentUri(getContext(), data.getPath());
        ShareCompat.IntentBuilder.from(getActivity())
                .setStream(uri)
                .setType("audio/*")
                .setChooserTitle("Share audio...")
                .startChooser();
    }

    @Override
    public void onRename(DataModel data) {
        Utils.showRenameDialog(getContext(), data);
    }

    @Override
    public void onClick(DataModel dataModel) {
        Log.d(TAG, "onClick: " + dataModel.getPath());
        // indexOf compares with equals and gives -1 if the item is no longer in the adapter's
        // list.
        selectedTrack = adapter.getData().indexOf(dataModel);
        audioPlayerController.setTrack(dataModel.getPath(), dataModel.getName());
        audioPlayerController.play();
    }

    // The player's onPause() callback is satisfied by Fragment#onPause.
    @Override
    public void onPlay() {

    }

    @Override
    public void onNext() {
        if (selectedTrack == -1 || adapter.getItemCount() == 0) return;
        int nextTrack = selectedTrack + 1;
        // Wraps to the start: with 3 items and selectedTrack 2, index 3 % 3 = 0 plays the first
        // item.
        onClick((DataModel) adapter.getData().get(nextTrack % adapter.getItemCount()));
    }

    @Override
    public void onPrevious() {
        if (selectedTrack == -1 || adapter.getItemCount() == 0) return;
        // An index that rows deleted since have left past the end counts as the end.
        int previousTrack = Math.min(selectedTrack, adapter.getItemCount());
        // Wraps to the end: with selectedTrack 0 and 3 items, previousTrack becomes 3 and then 2,
        // the last item.
        if (previousTrack == 0) previousTrack = adapter.getItemCount();
        previousTrack -= 1;
        onClick((DataModel) adapter.getData().get(previousTrack));
    }

    @Override
    public void onRename(DataModel data, String newName) {

    }

    @Override
    public void onPin(DataModel data) {
        // pinned holds the old state, so the toast below reports the new one; the change is
        // written through the view model and the adapter's list is then re-sorted.
        boolean pinned = data.isPinned();
        ((AudioModel) data).setPinned(!pinned);
        audioCaptureViewModel.update((AudioModel) data);
        Toast.makeText(getContext(), pinned ? "Item unpinned" : "Item pinned", Toast.LENGTH_SHORT).show();
        adapter.sort();
    }

}
