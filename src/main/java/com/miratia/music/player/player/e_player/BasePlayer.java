/*
 * Plays local audio files through one MediaPlayer and adds volume fades and once-a-second progress
 * reports. Subclasses decide what happens when a track ends. The usual order is initPlayer() to
 * return the player to idle, then load(), which prepares asynchronously and calls start() when
 * ready. start() and stop() only set the playing flag and post a fade to MainHandler; the fade-in
 * animator starts the player, and the fade-out animator stops it at the end unless playback was
 * resumed meanwhile. The package-visible playing flag is the state shared with the queue. Progress
 * ticks run on MainHandler between start() and pause(), stop() or release().
 */
package com.miratia.music.player.player.e_player;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.animation.LinearInterpolator;

import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MainHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class BasePlayer {

    protected MediaPlayer player = null;
    /**
     * Length in milliseconds of both the fade-in and the fade-out; 2000 gives two-second fades.
     */
    protected long fadeDuration = 2000L;
    protected PlaybackListener listener = null;
    /**
     * Set true by start() and false by stop(), and left unchanged by pause(). PlayQueue reads it
     * to tell a track that started from one that never opened.
     */
    boolean playing = false;

    /**
     * Called on completion, on a player error, and when load() fails.
     */
    protected abstract void onTrackFinished();

    public void setListener(PlaybackListener playbackListener) {
        listener = playbackListener;
    }

    public BasePlayer() {
        initPlayer();
    }

    /**
     * The first call creates the player. Later calls stop it, ignoring the exception an idle
     * player throws, and clear its callbacks so a late completion or error from the old track
     * cannot trigger onTrackFinished. They then reset it to idle. When run from the constructor,
     * listener is still null, so the first session id is not reported.
     */
    public void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }else{
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
            player.reset();
        }
        if (listener != null) {
            listener.onAudioSessionChanged(player.getAudioSessionId());
        }
    }

    /**
     * The player is not started here. The posted fade-in starts it when the animation begins, so
     * the animator is created on MainHandler's thread.
     */
    public void start() throws NullPointerException {
        playing = true;
        MainHandler.getInstance().post(fadeInStarter);
        if (listener != null) {
            listener.onStateChanged("_music_playing_");
        }
        startProgressUpdates();
    }


    /**
     * Expects an idle player, as left by initPlayer(). Callbacks are installed before the source
     * is set, so even an immediate preparation result reaches them.
     */
    public void load(String path) throws NullPointerException {
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onTrackFinished();
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackFinished();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
            }
        });
        // The stream is closed once prepareAsync() has been issued.
        try (final FileInputStream inputStream = new FileInputStream(path)) {
            player.setDataSource(inputStream.getFD());
            player.prepareAsync();
        } catch(FileNotFoundException e) {
            MainHandler.getInstance().post(trackFinisher);
            e.printStackTrace();
        }catch (RuntimeException e) {
            onTrackFinished();
            e.printStackTrace();
        }catch (Exception ex) {
            MainHandler.getInstance().post(trackFinisher);
            ex.printStackTrace();
        }
    }

    /**
     * Pauses at once without a fade, and leaves playing true.
     */
    public void pause() throws NullPointerException {
        stopProgressUpdates();
        player.pause();
        if (listener != null) {
            listener.onStateChanged("_music_paused_");
        }
    }

    /**
     * PlayQueue passes false when it switches tracks, so listeners do not see a stopped state
     * between two tracks. The callbacks are cleared first so that the outgoing track's completion
     * cannot advance the queue a second time. The real stop happens when the fade-out ends.
     */
    public void stop(boolean feedbackEnabled) throws NullPointerException {
        stopProgressUpdates();
        try {
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
        playing = false;
        MainHandler.getInstance().post(fadeOutStarter);
        if (feedbackEnabled && listener != null) {
            listener.onStateChanged("_music_stopped_");
        }
    }

    public void seekTo(int position) {
        if (player != null && player.isPlaying()) {
            player.seekTo(position);
        }
    }

    public void resetPlayer() {
        initPlayer();
    }

    public int getAudioSessionId() {
        if (player != null) {
            return player.getAudioSessionId();
        }
        return -1;
    }

    /**
     * After this the player is null, so start, load, pause and stop would throw
     * NullPointerException.
     */
    public void release() {
        stopProgressUpdates();
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    public void notifyMusicChanged(Music music) {
        if (listener != null) {
            listener.onMusicChanged(music);
        }
    }

    public void setFadeDuration(long duration) {
        fadeDuration = duration;
    }

    /**
     * Cancels a fade-in or fade-out that is still running, so two animators do not fight over the
     * volume.
     */
    private Runnable fadeInStarter = new Runnable() {
        @Override
        public void run() {
            // Cancelling the fade-out still runs its onAnimationEnd. Because start() has already
            // set playing to true by then, that handler leaves the player running.
            if (fadeOutAnimator != null) {
                if (fadeOutAnimator.isRunning()) {
                    fadeOutAnimator.cancel();
                }
            }
            if (fadeInAnimator != null) {
                if (fadeInAnimator.isRunning()) {
                    fadeInAnimator.cancel();
                    fadeInAnimator = null;
                }
            }
            fadeIn();
        }
    };

    private Runnable fadeOutStarter = new Runnable() {
        @Override
        public void run() {
            // Only a running fade-out is replaced here, and the new one starts again from full
            // volume 1.0.
            if (fadeOutAnimator != null) {
                if (fadeOutAnimator.isRunning()) {
                    fadeOutAnimator.cancel();
                    fadeOutAnimator = null;
                }
            }
            fadeOut();
        }
    };

    /**
     * Posted when load() cannot open the file, so a queue of missing files moves on one track a
     * message instead of recursing.
     */
    private Runnable trackFinisher = new Runnable() {
        @Override
        public void run() {
            onTrackFinished();
        }
    };

    private ValueAnimator fadeOutAnimator = null;
    /**
     * The volume goes linearly from 1.0 to 0.0 over fadeDuration; with 2000 ms it is 0.5 at 1000
     * ms. If setting the volume throws, for example after release, the animation is cancelled.
     */
    private void fadeOut() {
        fadeOutAnimator = ValueAnimator.ofFloat(1.0F , 0.0F);
        fadeOutAnimator.setInterpolator(new LinearInterpolator());
        fadeOutAnimator.setDuration(fadeDuration);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                try {
                    setVolume(value , value);
                } catch(Exception e) {
                    valueAnimator.cancel();
                }
            }
        });
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // stop only if playback was not resumed while fading out
                try {
                    // isPlaying can throw on a player in an error or released state, which is why
                    // this is wrapped in try.
                    if (player.isPlaying()) {
                        if (!playing) {
                            player.stop();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOutAnimator.start();
    }

    private ValueAnimator fadeInAnimator = null;
    /**
     * The volume goes linearly from 0.0 to 1.0 over fadeDuration, so every start, including a
     * resume after a pause, begins silent.
     */
    private void fadeIn() {
        fadeInAnimator = ValueAnimator.ofFloat(0.0F , 1.0F);
        fadeInAnimator.setInterpolator(new LinearInterpolator());
        fadeInAnimator.setDuration(fadeDuration);
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                try {
                    setVolume(value , value);
                } catch(Exception e) {
                    valueAnimator.cancel();
                }
            }
        });
        fadeInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // If stop() cleared playing before this fade began, the player is not started at
                // all.
                if (playing) {
                    player.start();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeInAnimator.start();
    }

    private void setVolume(float left, float right) throws NullPointerException {
        player.setVolume(left , right);
    }

    /**
     * Each run reports position and duration, then reposts itself 1000 ms later, so ticks arrive
     * about once a second until removeCallbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onProgress(player.getCurrentPosition(), player.getDuration());
            }

            MainHandler.getInstance().postDelayed(progressUpdater, 1000L);
        }

    };

    private void startProgressUpdates() {
        // Removing first keeps a second start() from running two loops, which would double the
        // tick rate.
        stopProgressUpdates();
        MainHandler.getInstance().post(progressUpdater);
    }

    private void stopProgressUpdates() {
        MainHandler.getInstance().removeCallbacks(progressUpdater);
    }

}
