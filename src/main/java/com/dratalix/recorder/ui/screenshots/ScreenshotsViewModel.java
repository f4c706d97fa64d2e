/*
 * Passes the screenshot list and its writes between the fragment and a RecorderRepository that
 * each view model creates for itself.
 */
package com.dratalix.recorder.ui.screenshots;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dratalix.recorder.RecorderRepository;

import java.util.List;

/**
 * The LiveData is fetched once in the constructor, so every observer shares one instance across
 * configuration changes.
 */
public class ScreenshotsViewModel extends AndroidViewModel {
    private RecorderRepository repository;
    private LiveData<List<ScreenshotModel>> screenshots;

    public ScreenshotsViewModel(@NonNull Application application) {
        super(application);
        repository = new RecorderRepository(application);
        screenshots = repository.getAllScreenshots();
    }

    public LiveData<List<ScreenshotModel>> getScreenshotsLiveData() {
        return screenshots;
    }

    /**
     * Only the row is handed on; the caller deletes the file itself beforehand, as
     * ScreenshotsFragment.onDelete does.
     */
    public void remove(ScreenshotModel screenshotModel) {
        repository.remove(screenshotModel);
    }

    public void update(ScreenshotModel screenshotModel) {
        repository.update(screenshotModel);
    }
}
