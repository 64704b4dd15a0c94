/*
 * Wraps a single MediaPlayer and reports its events to a MediaPlayerListener. The player is
 * created lazily by reset(), which load() calls before each new source. load() rejects empty
 * input, installs the error, completion and prepared callbacks, and then picks the source.
 * Addresses starting with http go through the shared CacheProvider instance, and anything else is
 * opened as a local file and passed by descriptor. Preparation is asynchronous, and playback
 * starts by itself once prepared. The query methods return 0 or -1 rather than throwing when there
 * is no player or it is not playing.
 */
package com.miratia.music.player.player.basic;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public final class MediaPlayerWrapper
{
    private MediaPlayer player = null ;
    public MediaPlayerListener listener = null ;
    public MediaPlayerWrapper(MediaPlayerListener playerListener) {
        listener = playerListener ;
    }

    /**
     * The first call only creates the player. Later calls stop it if it is playing and reset it to
     * the idle state, so that a new data source can be set.
     */
    public void reset() {
        if (player == null) {
            player = new MediaPlayer() ;
            return;
        }
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
    }

    /**
     * A null or empty url reports onError and returns without touching the player.
     */
    public void load(Context context , String url) {
        if (url == null) {
            if(listener!=null){
                listener.onError();
            }

            return ;
        }
        if (url.equals("")) {
            if(listener!=null){
                listener.onError();
            }
            return ;
        }
        // setDataSource is only allowed on an idle player, so without this reset a second load
        // would fail with IllegalStateException.
        reset();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (listener != null) {
                    listener.onError();
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts as soon as preparation finishes, so load() on its own is enough
                // to make a track play.
                mediaPlayer.start();
                if (listener != null) {
                    listener.onStarted();
                }
            }
        });
        try {
            if (url.toLowerCase().startsWith("http")) {
                // remote sources are streamed through the local cache proxy
                player.setDataSource(CacheProvider.getCache(context).a(url));
            }else {
                // The stream is closed when this block ends, after its descriptor has been handed
                // to the player.
                try (FileInputStream inputStream = new FileInputStream(url)) {
                    player.setDataSource(inputStream.getFD());
                }
            }
            // Failures from setDataSource or prepare reach the listener through onError.
            player.prepareAsync();
        } catch (IOException e) {
            // IOException also covers FileNotFoundException for a missing local file.
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Does nothing before the first reset() or load(), because the player is still null then.
     */
    public void start() {
        try {
            if (player == null) return;
            player.start();
            if (listener != null) {
                listener.onStarted();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener hears onPaused only when something was actually playing.
     */
    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                if (listener != null) {
                    listener.onPaused();
                }
            }
        }
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                if (listener != null) {
                    listener.onStopped();
                }
            }
        }
    }

    /**
     * Seeks are ignored while the player is paused or still preparing.
     */
    public void seekTo(int time) {
        if (player != null && player.isPlaying()) {
            player.seekTo(time);
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false ;
    }

    /**
     * This returns 0 whenever playback is not running, so a track paused at 30000 ms reports 0
     * rather than its last position.
     */
    public int getPosition() {
        if (player != null && player.isPlaying()) {
            return player.getCurrentPosition() ;
        }
        return 0 ;
    }

    public int getDuration() {
        if (player != null && player.isPlaying()) {
            return player.getDuration() ;
        }
        return 0 ;
    }

    /**
     * This returns -1 until the player has been created by reset() or load().
     */
    public int getAudioSessionId() {
        if (player != null) {
            return player.getAudioSessionId() ;
        }
        return -1 ;
    }
}
