/*
 * Exercises the equalizer screen, the per-track effects the player service attaches, and the
 * effects dialog of the main screen, all on shadowed audio effects. DeviceEffect records every
 * live AudioEffect with its session in a static list that the tests read through effect().
 * DeviceEqualizer answers the equalizer's parameter queries from MIN, MAX, LEVELS and PRESETS, and
 * makes choosing a preset write that preset's band levels. Stored settings are read back through
 * EqualizerSettings.load to check what each screen saved. click and drag idle the main looper
 * after each event, so posted work has run before anything is asserted.
 */
package com.miratia.music.player.audio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.miratia.music.player.EqualizerActivity;
import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.audio.EqualizerBand;
import com.miratia.music.player.util.audio.EqualizerManager;
import com.miratia.music.player.util.audio.EqualizerSettings;
import com.miratia.music.player.view.croller.CrollerView;
import com.miratia.music.player.view.vertical.VerticalSeekbar;

import org.json.JSONException;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer screen, the effects on each track, the effects dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = {EqualizerTest.DeviceEffect.class, EqualizerTest.DeviceEqualizer.class})
public class EqualizerTest {
    /** The device's band level range (millibels, not symmetric) and its presets' band levels. */
    static final short MIN = -1500, MAX = 1000;
    // Row 0 holds the Normal preset's levels, which the device reports before any preset is
    // chosen; row 1 holds Rock's. A bar's progress is the level minus MIN, so Rock's band 0 at 500
    // shows as 2000 on a bar of max 2500.
    static final short[][] LEVELS = {{300, 0, 0, 0, -300}, {500, 300, -200, 400, -600}};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // The tests also store and read settings through this application context.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // live is static and would otherwise still hold effects created by an earlier test, which
        // effect() could then return. bands is reset because sixBandDevice changes it.
        DeviceEffect.live.clear();
        DeviceEqualizer.bands = 5;
        Device.setUp();
    }

    @Test
    public void equalizerScreen() throws Exception {
        ActivityController<EqualizerActivity> visit = open();
        EqualizerActivity screen = visit.get();
        View onOff = screen.findViewById(R.id.switchState);
        VerticalSeekbar band0 = screen.findViewById(R.id.vseek_1);
        // off by default: bands and scenes do nothing
        assertFalse(onOff.isSelected());
        // With the switch off, the drag leaves band 0 at 50 and the scene tap leaves the reverb on
        // preset 0.
        drag(screen, band0, 0.5f, 0.25f);
        screen.findViewById(R.id.scene_2).performClick();
        assertEquals(50, band0.getProgress());
        assertEquals(0, effect(PresetReverb.class).getPreset());

        // Turning the switch on both stores the flag and enables the live Equalizer.
        click(onOff);
        assertTrue(AppSettings.getBoolean(app, "_key_equalizer1_", false));
        assertTrue(effect(Equalizer.class).getEnabled());
        Spinner spinner = screen.findViewById(R.id.spinner);
        // The spinner lists the device's two presets from PRESETS, and shows the second as ROCK.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("ROCK", spinner.getAdapter().getItem(1).toString());
        click(screen.findViewById(R.id.l_rock));
        assertTrue(screen.findViewById(R.id.rock).isSelected());
        // The preset goes through DeviceEqualizer.native_setParameter, which writes Rock's levels,
        // so band 4 reads -600.
        assertEquals(LEVELS[1][4], effect(Equalizer.class).getBandLevel((short) 4));
        drag(screen, band0, 0.5f, 0.25f);
        // Rock put band 0 at 500 - (-1500) = 2000. A drag a quarter of the way down from the top
        // lands somewhere else, and the level written is MIN plus the new progress.
        assertTrue(band0.getProgress() != LEVELS[1][0] - MIN);
        assertEquals(MIN + band0.getProgress(), effect(Equalizer.class).getBandLevel((short) 0));
        // The top centre of the bass dial is half way round: 50 of 100, which the effect receives
        // as strength 500, the progress times ten.
        drag(screen, screen.findViewById(R.id.croller), 0.5f, 0f);
        assertEquals("50%", ((TextView) screen.findViewById(R.id.progressBassBoot)).getText().toString());
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        CrollerView virtualizer = screen.findViewById(R.id.croller1);
        drag(screen, virtualizer, 0.9f, 0.2f);
        int virtualizerStrength = virtualizer.getProgress();
        assertTrue(virtualizerStrength > 50);
        // The virtualizer's strength is also its progress times ten. The recheck of the bass
        // strength shows that the second dial left the first unchanged.
        assertEquals(virtualizerStrength * 10, effect(Virtualizer.class).getRoundedStrength());
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        // Now that the switch is on, the scene tap does reach the reverb.
        click(screen.findViewById(R.id.scene_2));
        assertEquals(2, effect(PresetReverb.class).getPreset());
        int dragged = band0.getProgress();
        // After the first screen is destroyed, everything the new screen shows must come from
        // stored settings.
        visit.pause().stop().destroy();

        EqualizerActivity next = open().get();
        assertTrue(next.findViewById(R.id.switchState).isSelected());
        assertTrue(next.findViewById(R.id.rock).isSelected());
        assertEquals(1, ((Spinner) next.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(50, ((CrollerView) next.findViewById(R.id.croller)).getProgress());
        assertEquals(virtualizerStrength, ((CrollerView) next.findViewById(R.id.croller1)).getProgress());
        EqualizerSettings stored = load();
        assertEquals(dragged, stored.getBand(0).getProgress());
        assertEquals(2, stored.getPreset());
    }

    @Test
    public void serviceAttachesStoredEffectsToEachTrack() throws Exception {
        // Settings are stored before the tracks play. Band progress 1800 with MIN -1500 gives
        // level 300, bass 40 gives strength 400, and virtualizer 70 gives 700.
        EqualizerSettings settings = new EqualizerSettings();
        settings.saveBand(band("60.0Hz", 1800));
        settings.setBassStrength(40);
        settings.setVirtualizerStrength(70);
        settings.setPreset(3);
        settings.save(app);
        final PlayerController controller = PlayerController.getInstance();
        // This waits until the controller has a playing list, so setPlaylist does not run before
        // the player is ready.
        assertTrue(Device.idleUntil(() -> controller.getPlayingList() != null));
        ArrayList<Music> songs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Music music = new Music();
            music.url = folder.newFile("song" + i + ".mp3").getPath();
            songs.add(music);
        }
        controller.setPlaylist(songs);
        int lastSession = -1;
        for (int i = 0; i < 2; i++) {
            // the screen's switch, stored off before the second track
            if (i == 1) AppSettings.put(app, "_key_equalizer1_", false);
            controller.playAt(i);
            idle();
            int session = controller.getAudioSessionId();
            // Each track gets a new session. Since live stays at four, the previous track's
            // effects were released, because native_release removes them.
            assertTrue(session != lastSession);
            assertEquals(4, DeviceEffect.live.size());
            for (DeviceEffect effect : DeviceEffect.live) {
                assertEquals(session, effect.session);
                assertEquals(i == 0, effect.effect.getEnabled());
            }
            assertEquals(300, effect(Equalizer.class).getBandLevel((short) 0));
            assertEquals(400, effect(BassBoost.class).getRoundedStrength());
            assertEquals(700, effect(Virtualizer.class).getRoundedStrength());
            assertEquals(3, effect(PresetReverb.class).getPreset());
            lastSession = session;
        }
    }

    @Test
    public void effectsDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = openEffects(main);
        TextView title = dialog.findViewById(R.id.title_eff);
        View onOff = dialog.findViewById(R.id.eff_dialog_swicth);
        assertEquals("None", title.getText().toString());
        // on with no effect chosen yet: no row lit
        click(onOff);
        assertTrue(onOff.isSelected());
        assertEquals("None", title.getText().toString());
        // Row i maps to reverb preset i + 1, so lay_reverse is 1 and lay_tonelow is 6.
        int[] rows = {R.id.lay_reverse, R.id.lay_pure, R.id.lay_mega, R.id.lay_rotate, R.id.lay_tone, R.id.lay_tonelow};
        for (int i = 0; i < rows.length; i++) {
            click(dialog.findViewById(rows[i]));
            assertTrue(dialog.findViewById(rows[i]).isSelected());
            // each row titles the dialog with its own name
            assertEquals(((TextView) ((ViewGroup) dialog.findViewById(rows[i])).getChildAt(1)).getText().toString(), title.getText().toString());
            assertEquals(i + 1, effect(PresetReverb.class).getPreset());
            assertEquals(i + 1, load().getPreset());
        }
        // lay_mega is row 2, i.e. preset 3, which the dialog titles Mega Bass.
        click(dialog.findViewById(R.id.lay_mega));
        assertEquals("Mega Bass", title.getText().toString());
        // tapping the active effect turns it off
        click(dialog.findViewById(R.id.lay_mega));
        assertFalse(onOff.isSelected());
        assertEquals("None", title.getText().toString());
        assertFalse(AppSettings.getBoolean(app, "KEY_EQUALIZER_Switch_DIALOG", true));
        // After switching back on, reopening the dialog restores the last chosen effect.
        click(onOff);
        dialog.dismiss();
        dialog = openEffects(main);
        assertTrue(dialog.findViewById(R.id.eff_dialog_swicth).isSelected());
        assertEquals("Mega Bass", ((TextView) dialog.findViewById(R.id.title_eff)).getText().toString());
        // nothing was stored before the first tap: the bands came from the device
        assertEquals(LEVELS[0][4] - MIN, load().getBand(4).getProgress());
    }

    /** Level to band progress and back: the bands the screen stores for a preset give the next track its levels. */
    @Test
    public void bandProgressAndLevel() throws Exception {
        // The screen is switched on and Rock chosen, so the bars show Rock's levels. The bars are
        // read back first, then the stored bands are attached to a new session.
        ActivityController<EqualizerActivity> visit = open();
        click(visit.get().findViewById(R.id.switchState));
        click(visit.get().findViewById(R.id.l_rock));
        int[] bars = {R.id.vseek_1, R.id.vseek_2, R.id.vseek_3, R.id.vseek_4, R.id.vseek_5};
        for (int i = 0; i < 5; i++) {
            VerticalSeekbar bar = visit.get().findViewById(bars[i]);
            // The bar spans the device's range: 1000 - (-1500) = 2500.
            assertEquals(MAX - MIN, bar.getMax());
            assertEquals(LEVELS[1][i] - MIN, bar.getProgress());
        }
        visit.pause().stop().destroy();
        // Attaching to session 7 builds effects from the stored progress, turning progress back
        // into a level by adding MIN, e.g. Rock's band 2 is 1300 + (-1500) = -200.
        EqualizerManager.getInstance().attach(load(), 7);
        for (short i = 0; i < 5; i++) {
            assertEquals(LEVELS[1][i], EqualizerManager.getInstance().getEqualizer().getBandLevel(i));
        }
    }

    /** A device with six bands: the screen shows the first five. */
    @Test
    public void sixBandDevice() {
        // Band levels are read with the index modulo 5 and a preset sets only bands 0 to 4, so the
        // sixth band never changes what is checked here.
        DeviceEqualizer.bands = 6;
        EqualizerManager.getInstance().attach(new EqualizerSettings(), 7);
        EqualizerActivity screen = open().get();
        click(screen.findViewById(R.id.switchState));
        click(screen.findViewById(R.id.l_rock));
        assertTrue(screen.findViewById(R.id.rock).isSelected());
        // The fifth bar shows Rock's band 4: -600 + 1500 = 900.
        assertEquals(LEVELS[1][4] - MIN, ((VerticalSeekbar) screen.findViewById(R.id.vseek_5)).getProgress());
    }

    /** A dial of max 10 dragged to its top, half way round: 5. */
    @Test
    public void dialProgressFollowsMax() {
        CrollerView dial = new CrollerView(app);
        dial.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        dial.setMax(10);
        // On a 200 by 200 dial the point (100, 0) is the top centre. The move event alone sets the
        // progress, with no down event before it.
        dial.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 0, 0));
        assertEquals(5, dial.getProgress());
    }

    @Test
    public void settingsStoreAndLoad() throws Exception {
        EqualizerSettings settings = new EqualizerSettings();
        try {
            // Before anything is saved, load throws IllegalStateException rather than returning
            // defaults.
            settings.load(app);
            fail("nothing stored");
        } catch (IllegalStateException expected) {
        }
        settings.saveBand(band("60.0Hz", 100));
        settings.saveBand(band("230.0Hz", 200));
        // Saving a band whose name is already stored replaces it and keeps its position, so 60.0Hz
        // stays at index 0 with progress 300.
        settings.saveBand(band("60.0Hz", 300));
        settings.save(app);
        settings = load();
        assertEquals("60.0Hz", settings.getBand(0).getName());
        assertEquals(300, settings.getBand(0).getProgress());
        assertEquals(MIN, settings.getBand(0).getMinLevel());
        assertEquals(200, settings.getBand(1).getProgress());
        // Only two distinct bands were saved, so index 2 gives null.
        assertNull(settings.getBand(2));
        // an unreadable value: load fails and the object keeps what it held
        AppSettings.put(app, "_key_equalizer_settings_", "{}");
        try {
            settings.load(app);
            fail("unreadable");
        } catch (JSONException expected) {
        }
        assertEquals(300, settings.getBand(0).getProgress());
    }

    private ActivityController<EqualizerActivity> open() {
        // setup runs create, start and resume. The idle afterwards runs the work the screen posted
        // while starting.
        ActivityController<EqualizerActivity> visit = Robolectric.buildActivity(EqualizerActivity.class).setup();
        idle();
        return visit;
    }

    private static Dialog openEffects(Activity main) {
        ArrayList<View> found = new ArrayList<>();
        // This takes the first view in the main window with the text Effects. Its click shows the
        // dialog, which is then the latest one.
        main.getWindow().getDecorView().findViewsWithText(found, "Effects", View.FIND_VIEWS_WITH_TEXT);
        click(found.get(0));
        return ShadowDialog.getLatestDialog();
    }

    private EqualizerSettings load() throws JSONException {
        EqualizerSettings settings = new EqualizerSettings();
        // A fresh object, so the result reflects only what is stored and not the state of an
        // earlier instance.
        settings.load(app);
        return settings;
    }

    private static EqualizerBand band(String name, int progress) {
        EqualizerBand band = new EqualizerBand();
        band.setName(name);
        band.setMinLevel(MIN);
        band.setProgress(progress);
        return band;
    }

    private static <T extends AudioEffect> T effect(Class<T> type) {
        for (DeviceEffect effect : DeviceEffect.live) {
            // Returns the first live effect of the type, in creation order. With setUp clearing
            // live, that is the current screen's or track's effect.
            if (type.isInstance(effect.effect)) return type.cast(effect.effect);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /** A finger put down at (fx, fy), a fraction of the view's size, and lifted there, through the window; then a frame. */
    private static void drag(Activity activity, View view, float fx, float fy) {
        // Coordinates are in the window, because the events go through the activity's
        // dispatchTouchEvent, as a real touch would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // All three events share one down time, so they form a single gesture.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0));
            idle();
        }
        // the frame the system draws next (Robolectric draws none)
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's live audio effects and their sessions (ShadowAudioEffect's native_setup stops at SDK 29). */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        /**
         * Static and shared by every shadow instance. setUp empties it before each test.
         */
        static final List<DeviceEffect> live = new ArrayList<>();
        @RealObject
        AudioEffect effect;
        int session;

        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                                   String address, int[] id, Object[] desc, Parcel source, boolean probe) {
            // The session passed to the effect's constructor is kept, so tests can tell which
            // track an effect belongs to.
            this.session = session;
            live.add(this);
            // 0 is AudioEffect.SUCCESS, so the effect's construction goes on as if the native side
            // had succeeded.
            return 0;
        }

        @Implementation
        @Override
        protected void native_release() {
            // Releasing drops the effect from live, so live holds only the effects that are still
            // attached.
            live.remove(this);
        }
    }

    /** The device's equalizer: 5 bands unless a test sets bands, MIN..MAX, presets Normal and Rock that set LEVELS; Normal's at first. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        /**
         * The names end with a NUL, as native string parameters do.
         */
        private static final String[] PRESETS = {"Normal\0", "Rock\0"};
        static short bands = 5;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // The parameter id is the int at offset 0, and the band or preset index is the int at
            // offset 4, both in native order.
            ByteBuffer in = key.duplicate().order(ByteOrder.nativeOrder());
            int param = in.getInt(0);
            // Band centre frequencies grow four-fold from 60000 for band 0: 240000 for band 1,
            // 960000 for band 2. Band levels take the index modulo 5, so a sixth band reads band
            // 0's Normal level. Any other parameter falls through to the base shadow.
            byte[] value = param == Equalizer.PARAM_NUM_BANDS ? shorts(bands)
                    : param == Equalizer.PARAM_LEVEL_RANGE ? shorts(MIN, MAX)
                    : param == Equalizer.PARAM_BAND_LEVEL ? shorts(LEVELS[0][in.getInt(4) % 5])
                    : param == Equalizer.PARAM_CENTER_FREQ ? ints(60000 << (2 * in.getInt(4)))
                    : param == Equalizer.PARAM_GET_NUM_OF_PRESETS ? shorts((short) PRESETS.length)
                    : param == Equalizer.PARAM_GET_PRESET_NAME ? PRESETS[in.getInt(4)].getBytes() : null;
            return value == null ? super.getDefaultParameter(key) : Optional.of(ByteBuffer.wrap(value));
        }

        /** Using a preset sets its band levels, as the device does. */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // When the current preset is set, its five band levels are written first with an
            // 8-byte key (PARAM_BAND_LEVEL, band) and a 2-byte value. The preset itself is stored
            // afterwards, so later reads of both the preset and the levels agree.
            if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < 5; band++) {
                    super.native_setParameter(8, ints(Equalizer.PARAM_BAND_LEVEL, band), 2, shorts(LEVELS[preset][band]));
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }

        /**
         * Native byte order matches the way AudioEffect packs and unpacks its parameter arrays.
         */
        private static byte[] shorts(short... values) {
            ByteBuffer out = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
            for (short value : values) out.putShort(value);
            return out.array();
        }

        private static byte[] ints(int... values) {
            ByteBuffer out = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
            for (int value : values) out.putInt(value);
            return out.array();
        }
    }
}
