/*
 * Holds the audio list LiveData, fetched once from a RecorderRepository when the view model is
 * created. Remove and update calls are passed straight to that repository, and the list survives
 * configuration changes of the fragment that owns the view model.
 */
package com.dratalix.recorder.ui.audio;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dratalix.recorder.RecorderRepository;

import java.util.List;

public class AudioCaptureViewModel extends AndroidViewModel {

    private LiveData<List<AudioModel>> audios;

    RecorderRepository repository;

    public AudioCaptureViewModel(Application application) {
        super(application);
        repository = new RecorderRepository(application);
        audios = repository.getAllAudios();
    }

    public LiveData<List<AudioModel>> getAudios(){
        return audios;
    }

    public void remove(AudioModel a){
        repository.remove(a);
    }

    public void update(AudioModel model){
        repository.update(model);
    }
}
