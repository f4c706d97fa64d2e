/*
 * Supplies the voice screen with a LiveData list of stored recordings and forwards insert, remove
 * and update to a RecorderRepository created from the application. The LiveData is fetched once in
 * the constructor, so every observer of this ViewModel shares the same instance across view
 * recreation.
 */
package com.dratalix.recorder.ui.voice;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dratalix.recorder.RecorderRepository;

import java.util.List;

public class VoiceViewModel extends AndroidViewModel {
    private LiveData<List<VoiceModel>> voices;
    private RecorderRepository repository;

    public VoiceViewModel(Application application) {
        super(application);
        repository = new RecorderRepository(application);
        voices = repository.getAllVoices();
    }

    public LiveData<List<VoiceModel>> getVoicesLiveData(){
        return voices;
    }

    public void insert(VoiceModel model){
        repository.insert(model);
    }

    public void remove(VoiceModel model){
        repository.remove(model);
    }

    public void update(VoiceModel model){
        repository.update(model);
    }
}
