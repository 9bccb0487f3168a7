package com.zenrirex.modules;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;

import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.util.Logger;

/**
 * Helper to handle requesting audio focus and playing back media files.
 *
 */
public class ActivityModuleMedia extends ActivityModule implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer player;
    private AudioManager audioManager;
    private SeekBar seekBar;
    private Handler handler;
    private PlaybackListener listener;

    private boolean userSeeking;

    private boolean prepared;
    private boolean completed;
    private boolean playWhenPrepared;
    private boolean resumeOnFocusGain;
    private int duration;

    private ReleaseFlag releaseFlag;

    /**
     * Constructor.
     */
    protected ActivityModuleMedia() {
        super(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Resets and releases audio player.
     */
    public void release() {
        // Cleared first so a play() call after release only sets playWhenPrepared instead of
        // touching a released player.
        prepared = false;
        if (releaseFlag != null) {
            releaseFlag.markReleased();
        }
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception e) {
                // Ignore exceptions
            }

            try {
                player.release();
                // Nulled only if release() returns normally; if it throws, the old reference stays
                // and later calls still reach it.
                player = null;
            } catch (Exception e) {
                // Ignore exceptions
            }
        }

        if (listener != null) {
            listener.onReleased();
        }

        if (audioManager != null) {
            // Focus is abandoned on every release, even when no player exists, so this is harmless
            // to call twice.
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Return true if audio is currently playing, otherwise false.
     *
     * @return True if audio is currently playing, otherwise false.
     */
    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (Exception e) {
            // Reports not playing when the player throws, such as after release or in an illegal
            // state, so the progress runnable stops instead of querying the failing player.
            return false;
        }
    }

    /**
     * Pauses the current player and removes audio focus.
     */
    public void pause() {
        pauseInternal(true);
    }

    /**
     * Pauses the player.
     *
     * @param removeAudioFocus If true removes audio focus.
     */
    private void pauseInternal(boolean removeAudioFocus) {
        playWhenPrepared = false;
        if (player != null) {
            player.pause();
        }

        if (listener != null) {
            listener.onPaused();
        }

        if (removeAudioFocus && audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Starts, or resumes, playback and acquires audio focus.
     */
    public void play() {
        // Before preparation, or while already playing, the request is remembered and onPrepared()
        // replays it.
        if (prepared && player != null && !player.isPlaying()) {
            if (audioManager != null) {
                int request = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // If focus is refused, nothing starts and playWhenPrepared is not set, so the play
                // request is simply dropped.
                if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    startPlayback();
                }
            }
        } else {
            playWhenPrepared = true;
        }
    }

    /**
     * Starts playback.
     */
    private void startPlayback() {
        completed = false;
        player.start();
        if (listener != null) {
            listener.onStart(duration);
        }
        if (handler != null) {
            // Any earlier progress runnable is cancelled before a new Handler replaces it, so
            // repeated starts never stack several update loops.
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends on its own once playback stops; play() schedules a fresh one.
                if (isPlaying()) {
                    if (seekBar != null && !userSeeking && !completed) {
                        seekBar.setProgress(player.getCurrentPosition());
                    }

                    if (listener != null) {
                        listener.onProgress(player.getCurrentPosition(), duration);
                    }

                    if (handler != null) {
                        handler.postDelayed(this, 100);
                    }
                }
            }
        };
        // The first update waits one second, then repeats every 100 ms. For example, a 60000 ms
        // track yields about 590 updates.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // This suppresses further seek bar updates until startPlayback() clears it.
        completed = true;
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The duration in ms is cached here and used as the seek bar maximum, so progress
        // positions map directly onto it.
        duration = mediaPlayer.getDuration();

        if (seekBar != null) {
            seekBar.setMax(duration);
        }

        if (listener != null) {
            listener.onReady();
        }

        if (playWhenPrepared) {
            play();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // A duckable loss still pauses, keeping focus, and remembers whether to resume on
                // the next gain.
                resumeOnFocusGain = isPlaying();
                pauseInternal(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + focusChange);
                // A full or transient loss gives up focus and never auto-resumes; only a duck loss
                // resumes on gain.
                resumeOnFocusGain = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain) {
                    Logger.debug("RBActivityHelperMedia", "onAudioFocusChange: AUDIOFOCUS_GAIN");
                    resumeOnFocusGain = false;
                    play();
                } else {
                    Logger.debug("RBActivityHelperMedia", "onAudioFocusChange: " + focusChange);
                    resumeOnFocusGain = false;
                }
                break;
            default:
                Logger.debug("RBActivityHelperMedia", "onAudioFocusChange: " + focusChange);
                resumeOnFocusGain = false;
                break;
        }
    }

    /**
     * Class used so we confirm that the complete player has been released when resetting and releasing it.
     */
    private class ReleaseFlag {
        private boolean released;

        /**
         * Marks this object as released.
         */
        public void markReleased() {
            released = true;
        }
    }

    /**
     * Interface to receive playback events.
     */
    public interface PlaybackListener {
        /**
         * Executed when media player has been initialized and is ready to start.
         */
        void onReady();

        /**
         * Executed when player starts playback.
         *
         * @param duration The duration of the item being played in milliseconds.
         */
        void onStart(int duration);

        /**
         * Executed on progress change.
         *
         * @param progress The current playback progress/position.
         * @param duration The duration of the item being played in milliseconds.
         */
        void onProgress(int progress, int duration);

        /**
         * Executed when media playback is finished.
         */
        void onFinished();

        /**
         * Executed when playback is paused.
         */
        void onPaused();

        /**
         * Executed when the player is released.
         */
        void onReleased();
    }
}
