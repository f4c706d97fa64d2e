/*
 * Card view that plays one audio file at a time with a MediaPlayer and shows its name, length,
 * position and a seek bar. setTrack must come before play: it resets and prepares the player and
 * sets duration, which the play/pause button checks before acting. play starts playback and a
 * background thread that refreshes the seek bar every UPDATE_INTERVAL milliseconds while
 * shouldUpdateSeekbar is true; pause, setTrack and detaching clear that flag. Taps on next and
 * previous, and each play and pause, are reported to an InteractionListener, and on completion the
 * player is paused and rewound to the start.
 */
package com.dratalix.recorder.ui.audio;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;

import java.io.File;

public class AudioPlayerController extends CardView implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioPlayerController";

    /**
     * Milliseconds slept between seek bar refreshes, about 100 refreshes a second while playing.
     */
    private static final int UPDATE_INTERVAL = 10;

    private SeekBar seekBar;

    private AppCompatButton playPauseBtn, nextBtn, prevBtn;

    private LinearLayout playPauseBtnWrapper, nextBtnWrapper, prevBtnWrapper;

    private TextView nameTv, durationTv, progressTv;

    private MediaPlayer mediaPlayer;

    private InteractionListener interactionListener;

    public interface InteractionListener {
        void onPlay();

        void onPause();

        void onNext();

        void onPrevious();
    }

    /**
     * Bound to the looper of the thread that creates the view; it carries text updates from the
     * refresh thread and the delayed completion reset.
     */
    private Handler uiHandler = new Handler();

    /**
     * Volatile so the refresh thread sees a change made on the UI thread at its next loop check.
     */
    private volatile boolean shouldUpdateSeekbar = false;

    /**
     * The newest refresh thread; an older one ends after its current sleep.
     */
    private volatile Thread refreshThread;

    public AudioPlayerController(@NonNull Context context) {
        super(context);
        init();
    }

    public AudioPlayerController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayerController(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        setCardElevation(100);

        // Inflated without a parent, then added below with match-parent width and wrap-content
        // height.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, null);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(this);

        seekBar = layout.findViewById(R.id.audio_seekbar);
        playPauseBtn = layout.findViewById(R.id.audio_play_btn);
        nextBtn = layout.findViewById(R.id.audio_next_btn);
        prevBtn = layout.findViewById(R.id.audio_previous_btn);

        playPauseBtnWrapper = layout.findViewById(R.id.audio_play_btn_wrapper);
        nextBtnWrapper = layout.findViewById(R.id.audio_next_btn_wrapper);
        prevBtnWrapper = layout.findViewById(R.id.audio_previous_btn_wrapper);

        durationTv = layout.findViewById(R.id.audio_end_tv);
        progressTv = layout.findViewById(R.id.audio_start_tv);
        nameTv = layout.findViewById(R.id.audio_track_name);

        seekBar.setOnSeekBarChangeListener(this);

        addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setupInteraction();
    }

    private void setupInteraction() {
        nextBtnWrapper.setOnClickListener(v -> {
            if (interactionListener != null) interactionListener.onNext();
        });

        prevBtnWrapper.setOnClickListener(v -> {
            if (interactionListener != null) interactionListener.onPrevious();
        });

        playPauseBtnWrapper.setOnClickListener(v -> {
            // duration stays 0 until setTrack has prepared a file, so the button does nothing
            // before a track is loaded.
            if (duration == 0) return;
            if (mediaPlayer.isPlaying()) pause();
            else play();
        });

        Utils.setCircularRipple(nextBtn, Color.GRAY);
        Utils.setCircularRipple(prevBtn, Color.GRAY);
        Utils.setCircularRipple(playPauseBtn, Color.GRAY);
    }

    public void setInteractionListener(InteractionListener l) {
        interactionListener = l;
    }

    /**
     * Length in milliseconds from the last successful prepare; it is also the seek bar's maximum
     * and the bound updateUi checks.
     */
    private int duration;

    public void setTrack(@NonNull String path, @NonNull String name) {
        try {
            Log.d(TAG, "setTrack: ");
            // Cleared before reset so a running refresh thread leaves its loop instead of polling
            // the player while it is being reset.
            shouldUpdateSeekbar = false;
            // reset returns the player to its idle state, which setDataSource needs whether or not
            // a track was loaded before.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();

            seekBar.setProgress(0);
            duration = mediaPlayer.getDuration();
            durationTv.setText(Utils.getVideoDurationFormatted(getContext(), new File(path)));
            nameTv.setText(name);
            seekBar.setMax(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSeekBar() {

        // Every play call starts a new thread, and it runs until shouldUpdateSeekbar is false or
        // a later play call has started another.
        refreshThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Comparing refreshThread with this ends an older thread once a later play has
                // replaced it, even while the flag is still true.
                while (shouldUpdateSeekbar && refreshThread == this) {
                    Log.d(TAG, "run: ");
                    updateUi();
                    try {
                        // Interruptions are ignored; the loop just rechecks its conditions.
                        sleep(UPDATE_INTERVAL);
                    } catch (Exception e) {
                    }
                }
            }
        };
        refreshThread.start();

    }

    private void updateUi() {

        Log.d(TAG, "updateUi: ");

        // Once progress reaches duration the bar is no longer moved; the bar is set from the
        // refresh thread, while the text update is posted to the handler's thread.
        if (seekBar.getProgress() < duration)
            seekBar.setProgress(mediaPlayer.getCurrentPosition());

        uiHandler.post(() -> {
            progressTv.setText(Utils.formatProgress(mediaPlayer.getCurrentPosition()));
        });
    }

    public void play() {
        Log.d(TAG, "play: ");
        // If start throws, for example when no track is prepared, the icon change, listener call
        // and refresh thread are all skipped.
        try {
            mediaPlayer.start();
            playPauseBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_pause));
            if (interactionListener != null) interactionListener.onPlay();
            // Set before the thread starts so its first loop check passes.
            shouldUpdateSeekbar = true;
            updateSeekBar();
        } catch (Exception e) {
        }
    }

    public void pause() {
        Log.d(TAG, "pause: ");
        try {
            mediaPlayer.pause();
            shouldUpdateSeekbar = false;
            playPauseBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_play));
            if (interactionListener != null) interactionListener.onPause();
        } catch (Exception e) {

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by updateUi also calls this method, with fromUser
        // false.
        if (fromUser) {
            Log.d(TAG, "onProgressChanged: ");
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing while the thumb is dragged stops the refresh thread from pulling it back to the
        // playing position; play on release resumes from where it was dropped.
        pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion: ");
        // Runs 100 ms later on the handler's thread: pause switches the icon back to play, the bar
        // and player go to 0, and updateUi then shows 0 as the progress.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pause();
                seekBar.setProgress(0);
                mediaPlayer.seekTo(0);
                updateUi();
            }
        }, 100);
    }

    /**
     * The screen is gone: the refresh thread is waited for, the updates queued for the screen are
     * dropped, and the player's native resources are freed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shouldUpdateSeekbar = false;
        try {
            // join blocks until the refresh thread sees the cleared flag after its current sleep,
            // so the thread is no longer reading the player when it is released.
            if (refreshThread != null) refreshThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null token removes every pending callback and message, including a pending completion
        // reset.
        uiHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }
}
