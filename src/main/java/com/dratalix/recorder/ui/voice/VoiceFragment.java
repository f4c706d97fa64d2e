/*
 * Shows the stored voice recordings in a list and drives a player bar for them. The list adapter
 * is fed from the ViewModel's LiveData, so deletes and updates made through the ViewModel flow
 * back into the list. Row actions (delete, share, pin, rename, click) arrive through
 * RecorderAdapter callbacks. Next and previous from the player go through the same click path,
 * using selectedTrack, the list index of the last clicked row.
 */
package com.dratalix.recorder.ui.voice;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.RecorderAdapter;
import com.dratalix.recorder.ui.audio.AudioPlayerController;

import java.io.File;
import java.util.ArrayList;

public class VoiceFragment extends Fragment implements RecorderAdapter.InteractionListener, AudioPlayerController.InteractionListener {

    private static final String TAG = "VoiceFragment";
    private VoiceViewModel voiceViewModel;
    private View root;
    private RecorderAdapter adapter;
    private RecyclerView rv;
    private AudioPlayerController voicePlayerController;
    /**
     * Stays -1 until a row has been clicked, and next and previous do nothing while it is -1.
     */
    private int selectedTrack = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        voiceViewModel = ViewModelProviders.of(this).get(VoiceViewModel.class);
        root = inflater.inflate(R.layout.fragment_voices, container, false);
        voicePlayerController = root.findViewById(R.id.voice_controller);
        voicePlayerController.setInteractionListener(this);
        setupRv();
        // Tied to the view lifecycle, so the observer is removed with the view and is not doubled
        // when the view is recreated.
        voiceViewModel.getVoicesLiveData().observe(getViewLifecycleOwner(), voiceModels -> {
            if (adapter != null) adapter.setData(voiceModels);
        });
        return root;
    }

    private void setupRv(){
        rv = root.findViewById(R.id.voice_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setHasFixedSize(true);
        adapter = new RecorderAdapter<>(getContext(), new ArrayList<>(), this, RecorderAdapter.TYPE_VOICE);
        rv.setAdapter(adapter);
    }

    @Override
    public void onDelete(DataModel model) {
        // The file is deleted first and its result is only logged. The row is removed from the
        // database whether or not the file deletion succeeded.
        File f = new File(model.getPath());
        Log.d(TAG, "onClick: Delete " + f.delete());
        voiceViewModel.remove((VoiceModel) model);
    }

    @Override
    public void onShare(DataModel model) {
        Uri uri = Utils.getContentUri(getContext(), model.getPath());
        ShareCompat.IntentBuilder.from(getActivity())
                .setStream(uri)
                .setType("audio/*")
                .setChooserTitle("Share record...")
                .startChooser();
    }

    @Override
    public void onPin(DataModel model) {
        // The old flag is read before flipping, so the toast reports the new state: a pinned item
        // becomes unpinned and shows "Item unpinned".
        boolean pinned = model.isPinned();
        ((VoiceModel) model).setPinned(!pinned);
        // The change is written through the ViewModel, and the adapter's current list is re-sorted
        // straight away.
        voiceViewModel.update((VoiceModel) model);
        Toast.makeText(getContext(), pinned ? "Item unpinned" : "Item pinned", Toast.LENGTH_SHORT).show();
        adapter.sort();
    }

    @Override
    public void onRename(DataModel model) {
        Utils.showRenameDialog(getContext(), model);
    }

    @Override
    public void onRename(DataModel model, String newName) {

    }

    @Override
    public void onClick(DataModel model) {
        // indexOf gives -1 for a model that is not in the adapter's list, which turns next and
        // previous off again.
        selectedTrack = adapter.getData().indexOf(model);
        voicePlayerController.setTrack(model.getPath(), model.getName());
        voicePlayerController.play();
    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onNext() {
        if (selectedTrack == -1 || adapter.getItemCount() == 0)
            return;
        // Wraps past the end: with 5 rows and selectedTrack 4, (4+1)%5 is 0, the first row. The
        // modulo also keeps a stale index in range after deletions; for example, 6 with 3 rows
        // gives 1.
        onClick((DataModel) adapter.getData().get((selectedTrack + 1) % adapter.getItemCount()));
    }

    @Override
    public void onPrevious() {
        if (selectedTrack == -1 || adapter.getItemCount() == 0)
            return;
        // An index that rows deleted since have left past the end counts as the end.
        int index = Math.min(selectedTrack, adapter.getItemCount());
        // From the first row it wraps to the last: with 5 rows, index becomes 5 and row 4 plays.
        // From selectedTrack 3, row 2 plays.
        if (selectedTrack == 0)
            index = adapter.getItemCount();
        onClick((DataModel) adapter.getData().get(index - 1));
    }

}
