/*
 * Tests how PlayQueue picks tracks under each play mode and how it adds and removes them, and how
 * BasePlayer fades and reports its states, using two BasePlayers handed to the queue. One shared
 * listener appends both state strings and track titles to the events list, so each test checks the
 * whole order of what the players reported. Fades run on animation frames tied to the paused
 * clock, and idleFor advances that clock, so volumes can be checked partway through a fade.
 */
package com.miratia.music.player.player.e_player;

import android.os.Looper;

import com.miratia.music.player.bean.Music;
import com.miratia.music.player.device.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules playback rests on: the queue's modes, bounds, adding and removing; fades and states. */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    private final PlaybackListener<Music> listener = new PlaybackListener<Music>() {
        public void onStateChanged(String state) { events.add(state); }
        public void onProgress(int position, int duration) { }
        public void onMusicChanged(Music music) { events.add(music.title); }
        public void onAudioSessionChanged(int sessionId) { }
    };
    private final PlayQueue queue = new PlayQueue();
    private BasePlayer player;
    private Music alpha, beta, gamma;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        ShadowChoreographer.setPaused(true); // animation frames follow the clock
        alpha = music("Alpha");
        beta = music("Beta");
        gamma = music("Gamma");
        // Kept in a field because the fade test drives this player directly, without going through
        // the queue.
        player = player();
        queue.setPlayers(new BasePlayer[]{player, player()});
    }

    @Test
    public void cycleWrapsForwardOnlySingleRepeatsRandomStaysInList() {
        queue.setPlaylist(new ArrayList<>(Arrays.asList(alpha, beta, gamma)));
        // Indexes 3 and -1 are out of range for three tracks and play nothing: the first title
        // recorded is Gamma, from playIndex(2).
        queue.playIndex(3);
        queue.playIndex(-1);
        queue.setPlayMode("_music_mode_single_");
        queue.playNext(); // nothing chosen yet
        queue.setPlayMode("_music_mode_cycle_");
        queue.playIndex(2);
        queue.playNext();
        // Cycle wraps forward only: going back from index 0 replays Alpha instead of moving to
        // Gamma.
        queue.playPrevious();
        queue.setPlayMode("_music_mode_single_");
        queue.playIndex(1);
        // In single mode both next and previous replay Beta, which gives the last three entries.
        queue.playNext();
        queue.playPrevious();
        assertEquals(Arrays.asList("Gamma", "Alpha", "Alpha", "Beta", "Beta", "Beta"), events);
        queue.setPlayMode("_music_mode_random_");
        for (int i = 0; i < 20; i++) {
            queue.playNext();
            // Whatever random picks, the current index and the current music always point to the
            // same entry in the list.
            assertSame(queue.getPlaylist().get(queue.getCurrentIndex()), queue.getCurrentMusic());
        }
        queue.setPlayMode("_music_mode_single_");
        queue.playIndex(2);
        queue.setPlaylist(new ArrayList<>(Arrays.asList(alpha))); // shorter than the old index
        // Gamma stays current across a new playlist that no longer reaches its old index 2.
        queue.playNext();
        assertSame(gamma, queue.getCurrentMusic());
    }

    @Test
    public void addNextAddToQueueRemoveAndClear() {
        queue.addNext(alpha); // an empty queue plays what is added
        queue.addMusic(gamma);
        queue.addNext(beta);
        queue.playNext();
        // addNext inserts Beta right after the current Alpha, ahead of Gamma, which addMusic put
        // at the end.
        assertEquals(Arrays.asList(alpha, beta, gamma), queue.getPlaylist());
        queue.removeMusic(beta); // the current track
        // Between removing Beta and clearing, exactly one title, Gamma, is reported.
        queue.playNext();
        queue.clearPlaylist();
        queue.clearPlaylist(); // nothing queued: no second stop
        queue.addMusic(beta);
        // Only the first add to the emptied queue plays; Alpha waits behind Beta until playNext.
        queue.addMusic(alpha);
        queue.playNext();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "_music_stopped_", "Beta", "Alpha"), events);
    }

    @Test
    public void fadesInOnStartAndOutBeforeStopping() {
        player.setFadeDuration(1000);
        // Nothing creates this path in the temp folder; the first event, finished, comes from this
        // load.
        player.load(new File(folder.getRoot(), "moved.mp3").getPath()); // the track is over
        player.resetPlayer();
        player.load(alpha.url);
        idleFor(400);
        ShadowMediaPlayer media = shadowOf(player.player);
        assertTrue(media.isReallyPlaying());
        // Partway through the 1000 ms fade-in the volume is still well below full; after 2400 ms
        // in all it reaches 1.
        assertTrue(media.getLeftVolume() < 0.8f);
        idleFor(2000);
        assertEquals(1f, media.getLeftVolume(), 0.01f);
        player.pause();
        assertFalse(media.isReallyPlaying());
        player.start();
        idleFor(3000);
        player.stop(false); // a change of track: no stopped event
        idleFor(100);
        // Stopping fades out first, so 100 ms after stop the media player is still running; after
        // 5 s more it has stopped at volume 0.
        assertTrue(media.isReallyPlaying());
        idleFor(5000);
        assertFalse(media.isReallyPlaying());
        assertEquals(0f, media.getLeftVolume(), 0.01f);
        player.resetPlayer();
        player.load(beta.url);
        idleFor(1500);
        player.release(); // while playing: the progress updates end with the player
        idleFor(2000);
        // stop(false) and release add no state; the last playing comes from loading Beta.
        assertEquals(Arrays.asList("finished", "_music_playing_", "_music_paused_", "_music_playing_",
                "_music_playing_"), events);
    }

    @Test
    public void aListWhoseOnlySongCannotBeOpenedEndsStopped() {
        BasePlayer[] players = new BasePlayer[2];
        for (int i = 0; i < 2; i++) {
            players[i] = new BasePlayer() {
                @Override
                protected void onTrackFinished() {
                    // Unlike player(), these players hand a finished track back to the queue, so
                    // an unopenable song makes the queue pick again.
                    queue.onTrackFinished(this); // as the service's players do
                }
            };
            players[i].setListener(listener);
        }
        queue.setPlayers(players);
        new File(alpha.url).delete();
        queue.setPlaylist(new ArrayList<>(Arrays.asList(alpha)));
        queue.playIndex(0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Bounded at 300 tasks: a queue that kept retrying the one missing song would never go
        // idle, and the assertion below would fail instead of the test hanging.
        for (int i = 0; i < 300 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        assertEquals("_music_stopped_", events.get(events.size() - 1));
    }

    private BasePlayer player() {
        BasePlayer p = new BasePlayer() {
            @Override
            protected void onTrackFinished() {
                events.add("finished");
            }
        };
        p.setListener(listener);
        return p;
    }

    private Music music(String title) throws Exception {
        Music m = new Music();
        m.id = title;
        m.title = title;
        // newFile creates an empty file; it still plays because Device gives every source a
        // Device.DURATION track.
        m.url = folder.newFile(title + ".mp3").getPath();
        return m;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
