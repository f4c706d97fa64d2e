/*
 * Passes video reads and writes through to a RecorderRepository built from the application. The
 * list LiveData is fetched once in the constructor, and that same instance is returned to every
 * caller of getVideosLiveData. insert, remove and update each pass one model to the matching
 * repository method.
 */
package com.dratalix.recorder.ui.videos;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dratalix.recorder.RecorderRepository;

import java.util.List;

public class VideosViewModel extends AndroidViewModel {
    private RecorderRepository repository;
    private LiveData<List<VideoModel>> videos;

    public VideosViewModel(@NonNull Application application) {
        super(application);
        repository = new RecorderRepository(application);
        videos = repository.getAllVideos();
    }

    public LiveData<List<VideoModel>> getVideosLiveData() {
        return videos;
    }

    public void insert(VideoModel videoModel) {
        repository.insert(videoModel);
    }

    public void remove(VideoModel videoModel) {
        repository.remove(videoModel);
    }

    public void update(VideoModel videoModel) {
        repository.update(videoModel);
    }
}
