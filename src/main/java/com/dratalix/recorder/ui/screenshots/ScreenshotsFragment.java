/*
 * Shows the saved screenshots in a grid and turns the adapter's pin, delete, share, rename and
 * click callbacks into view-model writes or intents to other apps. The grid refills from the
 * observed LiveData, so the callbacks only write through the view model and never edit the
 * adapter's list directly.
 */
package com.dratalix.recorder.ui.screenshots;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.RecorderAdapter;

import java.util.ArrayList;

/**
 * Grid of saved screenshots fed by LiveData from ScreenshotsViewModel. The adapter's callbacks
 * write changes back through the view model.
 */
public class ScreenshotsFragment extends Fragment implements RecorderAdapter.InteractionListener {
    private ScreenshotsViewModel screenshotsViewModel;
    private RecorderAdapter<ScreenshotModel> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenshotsViewModel = ViewModelProviders.of(this).get(ScreenshotsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_screenshots, container, false);
        RecyclerView rv = root.findViewById(R.id.screenshots_rv);
        int orientation = getResources().getConfiguration().orientation;
        // Four columns in landscape and two otherwise; the orientation is read once per view
        // creation, so a rotation that recreates the view picks the other count.
        rv.setLayoutManager(new GridLayoutManager(getContext(), orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2));
        rv.setHasFixedSize(true);
        adapter = new RecorderAdapter<>(getContext(), new ArrayList<>(), this, RecorderAdapter.TYPE_SCREENSHOTS);
        rv.setAdapter(adapter);
        // The view lifecycle owner stops delivery once the view is destroyed, even while the
        // fragment itself lives on.
        screenshotsViewModel.getScreenshotsLiveData().observe(getViewLifecycleOwner(), screenshots -> adapter.setData(screenshots));
        return root;
    }

    @Override
    public void onPin(DataModel model) {
        // The old state is read before flipping so the toast reports the new one: a pinned item
        // becomes unpinned and shows "Item unpinned".
        boolean pinned = model.isPinned();
        ((ScreenshotModel) model).setPinned(!pinned);
        screenshotsViewModel.update((ScreenshotModel) model);
        Toast.makeText(getContext(), pinned ? "Item unpinned" : "Item pinned", Toast.LENGTH_SHORT).show();
        adapter.sort();
    }

    @Override
    public void onDelete(DataModel model) {
        // The file goes first; the view model then removes the row that points at it.
        Utils.deleteFile(model.getPath());
        screenshotsViewModel.remove((ScreenshotModel) model);
    }

    @Override
    public void onShare(DataModel model) {
        ShareCompat.IntentBuilder.from(getActivity())
                .setStream(Utils.getContentUri(getContext(), model.getPath()))
                .setType("image/*")
                .setChooserTitle("Share screenshot...")
                .startChooser();
    }

    @Override
    public void onRename(DataModel model) {
        Utils.showRenameDialog(getContext(), model);
    }

    @Override
    public void onRename(DataModel model, String newName) {
        // The object changes first, and update then rewrites the whole row, pin state included.
        model.setName(newName);
        screenshotsViewModel.update((ScreenshotModel) model);
    }

    @Override
    public void onClick(DataModel model) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Utils.getContentUri(getContext(), model.getPath()), "image/*");
        // Without this grant the viewer app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
