/*
 * Runs as an Android service that hands clients a Bridge binder. Every call made through the
 * binder is forwarded to one PlayQueue, which drives two BasePlayer instances. Events from both
 * players arrive through one shared PlaybackListener. It stores the last state string, moves the
 * audio effects to any new session, and passes each event to every registered IMusicPlayListener
 * through a RemoteCallbackList. onCreate() builds the players and queue and also starts
 * PlayNannyService. onDestroy() releases the players, the queue, the callback list and the
 * effects.
 */
package com.miratia.music.player.player.e_player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.miratia.music.player.Bridge;
import com.miratia.music.player.IMusicPlayListener;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.util.audio.BassBoost;
import com.miratia.music.player.util.audio.EffectManager;
import com.miratia.music.player.util.audio.EqualizerManager;
import com.miratia.music.player.util.audio.EqualizerSettings;
import com.miratia.music.player.util.audio.Virtualizer;
import com.miratia.music.player.player.PlayNannyService;

import java.util.ArrayList;
import java.util.List;

public class ERemotePlayerService extends Service {

    private Bridge.Stub binder = new Bridge.Stub() {
        @Override
        public void setPlayList(List<Music> playlist) throws RemoteException {
            if(playQueue!=null)
                playQueue.setPlaylist((ArrayList<Music>) playlist);
        }

        @Override
        public List<Music> getPlayList() throws RemoteException {
            return playQueue != null ? playQueue.getPlaylist() : null ;
        }

        @Override
        public void playAt(int position) throws RemoteException {
            if (playQueue != null) {
                playQueue.playIndex(position);
            }
        }

        @Override
        public void playPrevious() throws RemoteException {
            if (playQueue != null) {
                playQueue.playPrevious();
            }
        }

        @Override
        public void playNext() throws RemoteException {
            if (playQueue != null) {
                playQueue.playNext();
            }
        }

        @Override
        public void togglePlay() throws RemoteException {
            // toggles between playing and paused, restarting the current track when stopped
            if (playState != null) {
                if (playState.equals("_music_playing_")) {
                    if (playQueue != null) {
                        playQueue.pause();
                    }
                }else if (playState.equals("_music_paused_")) {
                    if (playQueue != null) {
                        playQueue.resume();
                    }
                }else if (playState.equals("_music_stopped_")) {
                    if (playQueue != null) {
                        // playAt goes through playIndex, which ignores -1, so a stopped queue with
                        // no current track stays stopped.
                        playAt(playQueue.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void seekTo(int position) throws RemoteException {
            if (playQueue != null) {
                playQueue.seekTo(position);
            }
        }

        @Override
        public void stop() throws RemoteException {
            if (playQueue != null) {
                playQueue.stop();
            }
        }

        @Override
        public Music getCurrentMusic() throws RemoteException {
            try {
                if (playQueue != null)
                    return playQueue.getCurrentMusic();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public String getPlayState() throws RemoteException {
            // This is "_music_stopped_" until a player first reports a state change.
            return playState;
        }

        @Override
        public void setPlayMode(String mode) throws RemoteException {
           if (playQueue != null) {
               playQueue.setPlayMode(mode);
           }
        }

        @Override
        public void removeMusic(Music music) throws RemoteException {
            if (playQueue != null) {
                playQueue.removeMusic(music);
            }
        }

        @Override
        public void clearPlayList() throws RemoteException {
            if (playQueue != null) {
                playQueue.clearPlaylist();
            }
        }

        @Override
        public void addNext(Music music) throws RemoteException {
            if (playQueue != null) {
                playQueue.addNext(music);
            }
        }

        @Override
        public void addMusic(Music music) throws RemoteException {
            if (playQueue != null) {
                playQueue.addMusic(music);
            }
        }

        @Override
        public void appendMusics(List<Music> musicList) throws RemoteException {
            if (playQueue != null) {
                playQueue.addMusics(musicList);
            }
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            if (playQueue != null) {
                return playQueue.getAudioSessionId();
            }
            return -1;
        }

        @Override
        public void setFadeDuration(long durationMillis) throws RemoteException {
            if (playQueue != null) {
                playQueue.setFadeDuration(durationMillis);
            }
        }

        @Override
        public void registerListener(IMusicPlayListener l) throws RemoteException {
            // RemoteCallbackList drops a client's callback by itself when that client's process
            // dies.
            if (l!=null) {
                listeners.register(l);
            }
        }

        @Override
        public void unregisterListener(IMusicPlayListener l) throws RemoteException {
            if (l != null) {
                listeners.unregister(l);
            }
        }

        @Override
        public List<String> getMusicIds() throws RemoteException {
            return null;
        }
    };


    private RemoteCallbackList<IMusicPlayListener> listeners = new RemoteCallbackList<>();




    private BasePlayer playerA = null, playerB = null;
    private BasePlayer[] players = null;
    private PlayQueue playQueue = null;
    /**
     * The last state reported by either player. togglePlay decides from it.
     */
    private String playState = "_music_stopped_";

    private EqualizerSettings equalizer = null;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initPlayers();
        MainHandler.getInstance();
        // start the PlayNanny service
        startService(new Intent(this , PlayNannyService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayers();
    }

    /**
     * Each anonymous player passes itself to the queue when its track ends. Listeners are set
     * after construction, so the constructors' session ids are not broadcast. The effects are
     * first attached to playerB's session, because the queue starts with activePlayer 1 and its
     * first playMusic therefore loads playerB.
     */
    private void initPlayers() {
        playerA = new BasePlayer() {
            @Override
            protected void onTrackFinished() {
                if (playQueue != null) {
                    playQueue.onTrackFinished(this);
                }
            }
        };
        playerA.setListener(playbackListener);
        playerB = new BasePlayer() {
            @Override
            protected void onTrackFinished() {
                if (playQueue != null) {
                    playQueue.onTrackFinished(this);
                }
            }
        };
        playerB.setListener(playbackListener);
        try {
            initEqualizer(playerB.getAudioSessionId());
        }catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        players = new BasePlayer[] {playerA , playerB} ;
        // The queue is created after both players exist, and the onTrackFinished overrides check
        // for null in case a callback comes earlier.
        playQueue = new PlayQueue();
        playQueue.setPlayers(players);
    }

    /**
     * This listener is shared by both players. Every resetPlayer call before a load reports a new
     * session, and that moves the effects to the player about to play.
     */
    private PlaybackListener playbackListener = new PlaybackListener<Music>() {
        @Override
        public void onStateChanged(String state) {
            playState = state;
            // Event codes are 0 for state, 1 for progress, 2 for track and 3 for session; unused
            // arguments are passed as -1 or null.
            broadcast(0, state, -1, -1 , null , -1);
        }

        @Override
        public void onProgress(int position, int duration) {
            broadcast(1, null, position, duration , null , -1);
        }

        @Override
        public void onMusicChanged(Music newMusic) {
            broadcast(2, null, -1, -1 , newMusic , -1);
        }

        @Override
        public void onAudioSessionChanged(int sessionId) {
            try {
                initEqualizer(sessionId);
            }catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            broadcast(3, null, -1, -1 , null , sessionId);
        }
    };

    /**
     * All steps share one try block, so an exception at any step is logged and the steps after it
     * are not run.
     */
    private void releasePlayers() {
        try {
            playerA.setListener(null);
            playerA.release();
            playerA = null;
            playerB.setListener(null);
            playerB.release();
            playerB = null;
            playQueue.release();
            playQueue = null;
            listeners.kill();
            BassBoost.getInstance().release();
            Virtualizer.getInstance().release();
            EqualizerManager.getInstance().release();
            EffectManager.getInstance().release();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * RemoteCallbackList allows only one broadcast at a time, each beginBroadcast paired with
     * finishBroadcast. This method is synchronized because events can arrive from the handler
     * thread and from binder threads. A RemoteException from one client is caught, so the
     * remaining clients still receive the event.
     */
    private synchronized void broadcast(int event , String state , int position , int duration , Music newMusic , int sessionId) {
        int count = listeners.beginBroadcast();
        for (int i=0; i < count; i++) {
            try {

                if (event == 0) {
                    listeners.getBroadcastItem(i).onStateChanged(state);
                }else if (event == 1) {
                    listeners.getBroadcastItem(i).onProgressChanged(position, duration);
                }else if (event == 2) {
                    listeners.getBroadcastItem(i).onMusicChanged(newMusic);
                }else if (event == 3) {
                    listeners.getBroadcastItem(i).onAudioSessionChanged(sessionId);
                }
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Moves all four effects to the given session. Old effects are released first so no session
     * keeps stale instances. The enabled flag defaults to true when the setting is absent.
     */
    private void initEqualizer(int audioSessionId) throws UnsupportedOperationException  {
        // The settings object is created once but reloaded on every call, so settings saved since
        // the last session switch are picked up. A failed load keeps whatever values it already
        // held.
        if (equalizer == null) {
            equalizer = new EqualizerSettings() ;
        }
        try {
            equalizer.load(this);
        }catch (Exception e) {
            e.printStackTrace();
        }
        BassBoost.getInstance().release();
        Virtualizer.getInstance().release();
        EqualizerManager.getInstance().release();
        EffectManager.getInstance().release();
        BassBoost.getInstance().attach(equalizer, audioSessionId);
        Virtualizer.getInstance().attach(equalizer, audioSessionId);
        EqualizerManager.getInstance().attach(equalizer, audioSessionId);
        EffectManager.getInstance().attach(equalizer, audioSessionId);
        final boolean enabled = AppSettings.getBoolean(this, "_key_equalizer1_", true);
        BassBoost.getInstance().setEnabled(enabled);
        Virtualizer.getInstance().setEnabled(enabled);
        EqualizerManager.getInstance().setEnabled(enabled);
        EffectManager.getInstance().setEnabled(enabled);
    }



}
