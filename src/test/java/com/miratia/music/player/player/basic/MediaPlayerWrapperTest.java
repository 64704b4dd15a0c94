/*
 * Drives one MediaPlayerWrapper through a local file, an http url and an empty url, recording
 * every listener callback in order. The main looper is advanced by hand with idleFor, so callbacks
 * that the player posts with a delay arrive only when the test moves the clock.
 */
package com.miratia.music.player.player.basic;

import android.os.Looper;

import com.miratia.music.player.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wrapper plays a local file and an http url and reports to its listener. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsLocalFileAndHttpUrlAndReportsEmptyUrl() throws Exception {
        Device.setUp();
        final List<String> events = new ArrayList<>();
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(new MediaPlayerListener() {
            public void onError() { events.add("error"); }
            public void onCompletion() { events.add("completion"); }
            public void onStarted() { events.add("started"); }
            public void onPaused() { events.add("paused"); }
            public void onStopped() { events.add("stopped"); }
        });
        wrapper.load(RuntimeEnvironment.getApplication(), folder.newFile("a.mp3").getPath());
        idleFor(0);
        wrapper.pause();
        wrapper.start();
        wrapper.stop();
        // Device.setUp gives every data source, this http url too, a track of Device.DURATION ms,
        // which is why a started event follows this load in the expected list.
        wrapper.load(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/b.mp3");
        idleFor(1000);
        wrapper.load(RuntimeEnvironment.getApplication(), "");
        assertTrue(wrapper.isPlaying());
        // Moving the clock by a whole track length lets the track still playing reach its end and
        // report completion.
        idleFor(Device.DURATION);
        // The list fixes the order: one started per load that plays and per start after a pause,
        // then an error, then completion.
        assertEquals(Arrays.asList("started", "paused", "started", "stopped", "started", "error", "completion"), events);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
