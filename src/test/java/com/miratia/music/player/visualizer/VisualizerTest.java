/*
 * Tests VisualizerActivity: tying a Visualizer to the player's audio session, drawing captured
 * data, asking for RECORD_AUDIO, switching to a TextureView renderer and following track changes.
 * Each capture replaces ShadowVisualizer's source with fixed bytes and triggers one capture. The
 * view is then drawn into a bitmap to read pixels or, under LEGACY graphics, into a canvas whose
 * line draws can be counted. The activity keeps one Visualizer per session id in visualizerMap;
 * field reads these private members by reflection. DeviceVisualizer supplies capture limits that
 * the activity queries.
 */
package com.miratia.music.player.visualizer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.VisualizerActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.util.MusicLoader;
import com.miratia.music.player.view.texture.core.TextureRenderer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The visualizer screen, its two modes and how it follows the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VisualizerTest.DeviceVisualizer.class)
public class VisualizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerController player;

    @Before
    public void setUp() {
        Device.setUp();
        player = PlayerController.getInstance();
        idle();
    }

    @Test
    public void linksToThePlayersSessionAndDrawsWaveAndBars() throws Exception {
        ActivityController<VisualizerActivity> screen = Robolectric.buildActivity(VisualizerActivity.class).setup();
        VisualizerActivity activity = screen.get();
        Visualizer visualizer = field(activity, "visualizer");
        // The current visualizer is the one stored under the player's own session id.
        assertSame(visualizer, VisualizerTest.<Map<Integer, Visualizer>>field(activity, "visualizerMap").get(player.getAudioSessionId()));
        assertTrue(visualizer.getEnabled());
        View view = activity.findViewById(R.id.visualizerView);
        // Before any capture, the pixel at (5, 10) is still transparent.
        assertEquals(0, draw(view).getPixel(5, 10));

        capture(visualizer);
        Bitmap frame = draw(view);
        // After one capture a bar at x = 5 reaches up to row 10, and the wave shows at x = 1 at
        // three quarters of the height.
        assertNotEquals("bar", 0, frame.getPixel(5, 10));
        assertNotEquals("wave", 0, frame.getPixel(1, view.getHeight() * 3 / 4));
        // (1, 10) stays clear: the wave lies only at three quarters of the height and no bar
        // covers that point.
        assertEquals(0, frame.getPixel(1, 10));
        // capture stops while the screen is hidden
        screen.pause();
        assertFalse(visualizer.getEnabled());
    }

    @Test
    public void withoutRecordAudioItAsksAndARefusalShowsTheToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<VisualizerActivity> screen = Robolectric.buildActivity(VisualizerActivity.class).setup();
        VisualizerActivity activity = screen.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // RECORD_AUDIO is the only permission asked for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // No Visualizer exists until the permission is granted.
        assertNull(field(activity, "visualizer"));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant answered through the callback shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_not_allowed), ShadowToast.getTextOfLatestToast());
        // granted in the dialog: the screen resumes and links
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.pause().resume();
        // On resume the activity checks the permission again and creates its Visualizer.
        assertNotNull(field(activity, "visualizer"));
    }

    /** The surface is a recording canvas only in LEGACY mode; NATIVE gives TextureView's surface no canvas. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void modeButtonsSwitchToTheTextureRendererAndBack() throws Exception {
        VisualizerActivity activity = Robolectric.setupActivity(VisualizerActivity.class);
        Visualizer visualizer = field(activity, "visualizer");
        View view = activity.findViewById(R.id.visualizerView);
        TextureView texture = activity.findViewById(R.id.textureView);
        capture(visualizer);
        // 32 bars once: binding re-applies the mode without stacking renderers
        assertEquals(32, bars(view));
        click(activity, "< Mode");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, texture.getVisibility());
        // the system hands the TextureView its surface
        TextureRenderer renderer = (TextureRenderer) texture.getSurfaceTextureListener();
        // A width and height are needed for the renderer to size its surface.
        renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        capture(visualizer);
        Surface surface = field(renderer, "surface");
        // The lines are read back from the canvas the surface hands out on lock.
        Canvas canvas = surface.lockCanvas(null);
        // SurfaceRenderer's bars: half the capture size, which is capped at 512
        assertEquals(256, shadowOf(canvas).getLinePaintHistoryCount());
        surface.unlockCanvasAndPost(canvas);

        click(activity, "Mode >");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, texture.getVisibility());
        capture(visualizer);
        // Switching back restores the bar view with 32 bars, not stacked on the earlier ones.
        assertEquals(32, bars(view));
    }

    private static int bars(View view) {
        // Counts the lines drawn on a fresh canvas of the view's size; the pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getLinePaintHistoryCount();
    }

    @Test
    public void aNewTrackShowsItsTitleAndANewSessionRelinks() throws Exception {
        song("One", "Ann");
        song("Two", "Bob");
        // Reads back the two songs that song() put into Device's MediaStore.
        final List<Music> songs = MusicLoader.getMusics(RuntimeEnvironment.getApplication());
        player.setPlaylist(songs);
        VisualizerActivity activity = Robolectric.setupActivity(VisualizerActivity.class);
        final TextView title = activity.findViewById(R.id.title);
        TextView artist = activity.findViewById(R.id.subtitle);
        Map<Integer, Visualizer> visualizers = field(activity, "visualizerMap");
        Visualizer first = field(activity, "visualizer");

        player.playAt(0);
        // Playback and the title update go through background threads, so the test polls until the
        // title shows the first song.
        assertTrue(Device.idleUntil(() -> songs.get(0).title.equals(title.getText().toString())));
        assertEquals(songs.get(0).author, artist.getText().toString());
        Visualizer second = field(activity, "visualizer");
        // A new session gets a new Visualizer, and the one it replaces is disabled.
        assertNotSame(first, second);
        assertSame(second, visualizers.get(player.getAudioSessionId()));
        assertTrue(second.getEnabled());
        assertFalse(first.getEnabled());

        // the next track plays on the other player: its session was seen, its Visualizer is reused
        player.playAt(1);
        assertTrue(Device.idleUntil(() -> songs.get(1).title.equals(title.getText().toString())));
        assertSame(first, field(activity, "visualizer"));
        // Two entries, one per player's session; returning to a known session adds none.
        assertEquals(2, visualizers.size());
    }

    /** The device's capture limits, which Robolectric's Visualizer leaves out. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The minimum and maximum capture sizes, in that order.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** One capture: a wave at 3/4 of the height, a spectrum loud enough for full bars. */
    private static void capture(Visualizer visualizer) {
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] bytes) {
                // Stored as the signed byte -64; read as unsigned 8-bit, as Visualizer waveform
                // samples are, 192 of 256 is three quarters of the range.
                Arrays.fill(bytes, (byte) 192);
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] bytes) {
                // Only even indexes are set: in Visualizer's FFT layout index 0 is the DC term and
                // each later even index is the real part of a bin, so each magnitude comes from
                // the 100 alone.
                for (int i = 0; i < bytes.length; i += 2) bytes[i] = 100;
                return Visualizer.SUCCESS;
            }
        });
        // Delivers the bytes to the activity's capture listener; the idle that follows runs any
        // drawing it posts.
        shadow.triggerDataCapture();
        idle();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void click(VisualizerActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // performClick returns true only when a click listener ran, so a label with no handler
        // fails here.
        assertTrue(views.get(0).performClick());
        idle();
    }

    private void song(String title, String artist) throws Exception {
        File file = tmp.newFile(title + ".mp3");
        // Each song is a new empty file, listed with Device.DURATION as its length.
        Device.mediaStore.addSong(file.getPath(), title, artist, "Album", Device.DURATION);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
