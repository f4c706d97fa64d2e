/*
 * Gives the UI one access point to four tables of stored recordings and screenshots, each reached
 * through its own DAO from the shared AppDatabase. The constructor fetches every DAO and its
 * observable full list once, and the getters hand back those same LiveData objects. Inserts and
 * removals are posted to small static AsyncTask classes that write off the calling thread.
 * getVideo and update call their DAO directly on whichever thread invokes them.
 */
package com.dratalix.recorder;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.dratalix.recorder.ui.DataModel;
import com.dratalix.recorder.ui.audio.AudioDao;
import com.dratalix.recorder.ui.audio.AudioModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotModel;
import com.dratalix.recorder.ui.screenshots.ScreenshotsDao;
import com.dratalix.recorder.ui.videos.VideoModel;
import com.dratalix.recorder.ui.videos.VideosDao;
import com.dratalix.recorder.ui.voice.VoiceDao;
import com.dratalix.recorder.ui.voice.VoiceModel;

import java.util.List;

public class RecorderRepository {

   /**
    * Each DAO here is paired with the LiveData list it returned in the constructor, and both stay
    * fixed for the repository's lifetime.
    */
   VideosDao videosDao;
   LiveData<List<VideoModel>> allVideos;

    ScreenshotsDao screenshotsDao;
    LiveData<List<ScreenshotModel>> allScreenshots;

    AudioDao audioDao;
    LiveData<List<AudioModel>> allAudios;

    VoiceDao voiceDao;
    LiveData<List<VoiceModel>> allVoice;

    /**
     * Takes the database from AppDatabase.getDatabase and calls each getAll once here, so later
     * getter calls return the stored LiveData instead of issuing new queries.
     */
    public RecorderRepository(Context context){
        AppDatabase db = AppDatabase.getDatabase(context);
        videosDao = db.videosDao();
        allVideos = videosDao.getAll();

        screenshotsDao = db.screenshotsDao();
        allScreenshots = screenshotsDao.getAll();

        audioDao = db.audioDao();
        allAudios = audioDao.getAll();

        voiceDao = db.voiceDao();
        allVoice = voiceDao.getAll();
    }

    /**
     * Runs the lookup synchronously on the caller's thread, unlike insert and remove, and returns
     * whatever the DAO yields for that uid.
     */
    public VideoModel getVideo(String uid){
        return videosDao.getVideo(uid);
    }

    /**
     * Also synchronous on the caller's thread. The model's runtime type picks the DAO, and a model
     * matching none of the four types, including null, is skipped without error.
     */
    public void update(DataModel model){
        if (model instanceof VideoModel)
            videosDao.update((VideoModel) model);
        else if (model instanceof AudioModel)
            audioDao.update((AudioModel) model);
        else if (model instanceof ScreenshotModel)
            screenshotsDao.update((ScreenshotModel) model);
        else if (model instanceof VoiceModel)
            voiceDao.update((VoiceModel) model);
    }

    public LiveData<List<VideoModel>> getAllVideos(){
        return allVideos;
    }

    /**
     * Returns before the row is written. AsyncTask.execute queues work on its shared serial
     * executor, so writes issued in sequence run in that order, for example an insert followed by
     * a remove of the same video.
     */
    public void insert(VideoModel model){
        new VideoInsertAsyncTask(videosDao).execute(model);
    }

    public void remove(VideoModel model){
        new videoRemoveAsyncTask(videosDao).execute(model);
    }

    public LiveData<List<ScreenshotModel>> getAllScreenshots(){
        return allScreenshots;
    }

    public void insert(ScreenshotModel model){
        new screenshotInsertAsyncTask(screenshotsDao).execute(model);
    }

    public void remove(ScreenshotModel model){
        new screenshotRemoveAsyncTask(screenshotsDao).execute(model);
    }

    public LiveData<List<AudioModel>> getAllAudios(){
        return allAudios;
    }

    public void insert(AudioModel model){
        new audioInsertAsyncTask(audioDao).execute(model);
    }

    public void remove(AudioModel model){
        new audioRemoveAsyncTask(audioDao).execute(model);
    }

    public LiveData<List<VoiceModel>> getAllVoices(){
        return allVoice;
    }

    public void insert(VoiceModel model){
        new voiceInsertAsyncTask(voiceDao).execute(model);
    }

    public void remove(VoiceModel model){
        new voiceRemoveAsyncTask(voiceDao).execute(model);
    }

    /**
     * Static, so the task holds only the DAO and not the repository. Having one class per table
     * and operation keeps the generic parameter typed to that model.
     */
    private static class VideoInsertAsyncTask extends AsyncTask<VideoModel, Void, Void> {
        private VideosDao mAsyncTaskDao;

        VideoInsertAsyncTask(VideosDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final VideoModel... params) {
            // Only params[0] is written, which matches execute being called with exactly one
            // model. The result is Void, so callers get no signal of success or failure.
            mAsyncTaskDao.insertAll(params[0]);
            return null;
        }
    }

    private static class videoRemoveAsyncTask extends AsyncTask<VideoModel, Void, Void> {
        private VideosDao mAsyncTaskDao;

        videoRemoveAsyncTask(VideosDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final VideoModel... params) {
            // Removes using the model passed to remove, again reading only the first argument.
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }

    /**
     * Screenshot counterpart of the video tasks, with the same behaviour against ScreenshotsDao.
     */
    private static class screenshotInsertAsyncTask extends AsyncTask<ScreenshotModel, Void, Void> {
        private ScreenshotsDao mAsyncTaskDao;

        screenshotInsertAsyncTask(ScreenshotsDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final ScreenshotModel... params) {
            mAsyncTaskDao.insertAll(params[0]);
            return null;
        }
    }

    private static class screenshotRemoveAsyncTask extends AsyncTask<ScreenshotModel, Void, Void> {
        private ScreenshotsDao mAsyncTaskDao;

        screenshotRemoveAsyncTask(ScreenshotsDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final ScreenshotModel... params) {
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }

    /**
     * Mirrors the video insert, writing params[0] through AudioDao off the calling thread.
     */
    private static class audioInsertAsyncTask extends AsyncTask<AudioModel, Void, Void> {
        private AudioDao mAsyncTaskDao;

        audioInsertAsyncTask(AudioDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final AudioModel... params) {
            mAsyncTaskDao.insertAll(params[0]);
            return null;
        }
    }

    private static class audioRemoveAsyncTask extends AsyncTask<AudioModel, Void, Void> {
        private AudioDao mAsyncTaskDao;

        audioRemoveAsyncTask(AudioDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final AudioModel... params) {
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }

    /**
     * Voice tasks follow the same pattern with VoiceDao. Calling execute with no argument would
     * throw ArrayIndexOutOfBoundsException at params[0].
     */
    private static class voiceInsertAsyncTask extends AsyncTask<VoiceModel, Void, Void> {
        private VoiceDao mAsyncTaskDao;

        voiceInsertAsyncTask(VoiceDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final VoiceModel... params) {
            mAsyncTaskDao.insertAll(params[0]);
            return null;
        }
    }

    private static class voiceRemoveAsyncTask extends AsyncTask<VoiceModel, Void, Void> {
        private VoiceDao mAsyncTaskDao;

        voiceRemoveAsyncTask(VoiceDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final VoiceModel... params) {
            // Runs on AsyncTask's background thread, and onPostExecute is not overridden, so
            // nothing follows the delete.
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }
}
