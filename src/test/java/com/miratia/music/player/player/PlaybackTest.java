/*
 * Runs playback end to end under Robolectric against Device, which setUp resets and fills with
 * three tracks before each test. Screens are built with Robolectric and driven by clicks, activity
 * callbacks and broadcasts. Results are read back from PlayerController, the stored settings, the
 * posted notification and the visible text. Before each check the test idles the main looper or
 * polls with Device.idleUntil, so posted work has run. The helpers at the end wrap those waits,
 * the notification lookups and reflective reads of the queue's play mode.
 */
package com.miratia.music.player.player;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miratia.music.player.LocalMusicActivity;
import com.miratia.music.player.LockScreenActivity;
import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.fragment.AllMusicFragment;
import com.miratia.music.player.player.notification.MusicNotifier;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.MusicLoader;
import com.miratia.music.player.util.SleepTimer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the app's screens, the service and its notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Play-state strings compared with getPlayState by equals.
     */
    private static final String PLAYING = "_music_playing_", PAUSED = "_music_paused_", STOPPED = "_music_stopped_";
    /**
     * Holds the empty .mp3 files, so every test gets fresh paths that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test sets this before calling helpers that click on it, such as setTimer and
     * openPlayingList.
     */
    private MainActivity main;

    /**
     * Resets Device, then registers Alpha, Beta and Gamma. Each gets the artist "By <title>", the
     * shared album name and Device.DURATION, and is backed by an empty file in the temporary
     * folder.
     */
    @Before
    public void setUp() throws Exception {
        Device.setUp();
        for (String title : new String[]{"Alpha", "Beta", "Gamma"}) {
            File file = folder.newFile(title + ".mp3");
            Device.mediaStore.addSong(file.getPath(), title, "By " + title, "Album", Device.DURATION);
        }
    }

    /**
     * Tapping the second row of the all-songs list plays Beta. A MainActivity built afterwards
     * picks up the running track and shows its title, artist and 03:00 length. After three idle
     * seconds it shows a progress of one to nine seconds, and the notification carries the same
     * title and artist.
     */
    @Test
    public void songTappedInListPlaysOnMainScreenAndInNotification() throws Exception {
        LocalMusicActivity library = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        // Started services are run explicitly here, before the list is awaited.
        Device.runStartedServices();
        RecyclerView list = null;
        // The all-songs list is found by fragment type, not by pager position.
        for (Fragment f : library.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllMusicFragment) list = (RecyclerView) f.getView().findViewById(R.id.recyclerView);
        }
        final RecyclerView songs = list;
        assertTrue(Device.idleUntil(() -> songs.getChildCount() == 3));
        songs.getChildAt(1).performClick();
        assertTrue(Device.idleUntil(() -> state().equals(PLAYING)));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(3000);
        assertEquals("Beta", text(main, R.id.title));
        assertEquals("By Beta", text(main, R.id.subtitle));
        assertEquals("03:00", text(main, R.id.totalLength));
        assertTrue(text(main, R.id.currentProgress).matches("00:0[1-9]"));
        assertTrue(main.findViewById(R.id.playState).isSelected());
        assertEquals("Beta", notificationText(R.id.title));
        assertEquals("By Beta", notificationText(R.id.singer));
    }

    /**
     * Previous with nothing playing only shows a toast. The stored single mode reaches the queue
     * at start. Each tap on the mode button then advances cycle, random, single, cycle and updates
     * both the setting and the queue. Play/pause toggles the button's selected state, and next and
     * previous move between Beta and Gamma.
     */
    @Test
    public void mainScreenControlsAndPlayModeCycle() throws Exception {
        AppSettings.put(app, "_music_mode_", "_music_mode_single_"); // stored by an earlier run
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onPrevious(null);
        assertEquals("Please click one song to play", ShadowToast.getTextOfLatestToast());
        assertEquals("_music_mode_single_", queueMode());
        for (String mode : new String[]{"_music_mode_cycle_", "_music_mode_random_", "_music_mode_single_", "_music_mode_cycle_"}) {
            main.findViewById(R.id.playMode).performClick();
            assertEquals(mode, AppSettings.getString(app, "_music_mode_", null));
            assertEquals(mode, queueMode());
        }
        play(1);
        View playState = main.findViewById(R.id.playState);
        playState.performClick();
        idle();
        assertEquals(PAUSED, state());
        assertFalse(playState.isSelected());
        playState.performClick();
        idle();
        assertTrue(playState.isSelected());
        main.onNext(null);
        assertTrue(Device.idleUntil(() -> text(main, R.id.title).equals("Gamma")));
        main.onPrevious(null);
        assertTrue(Device.idleUntil(() -> text(main, R.id.title).equals("Beta") && state().equals(PLAYING)));
        idleFor(100);
        SeekBar bar = (SeekBar) main.findViewById(R.id.seekbar);
        // The bar's units are milliseconds, so 60000 is one minute. The seek is delivered through
        // onStopTrackingTouch, as a finished drag would deliver it. One second later the progress
        // reads 01:0x.
        bar.setProgress(60000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleFor(1000);
        // The message argument prints the actual progress text when the check fails.
        assertTrue(text(main, R.id.currentProgress), text(main, R.id.currentProgress).startsWith("01:0"));
    }

    /**
     * The dialog title counts the list: "Now playing (3)". Tapping a row plays that song and
     * closes the dialog. The overflow button on row 0 removes Alpha, shrinking both the adapter
     * and the player's list to 2 while playback goes on. Clear empties the list, closes the dialog
     * and stops playback.
     */
    @Test
    public void playingListDialogCountsPlaysRemovesAndClears() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        play(0);
        Dialog dialog = openPlayingList();
        assertEquals("Now playing (3)", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        rows(dialog).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Device.idleUntil(() -> text(main, R.id.title).equals("Beta")));

        dialog = openPlayingList();
        rows(dialog).getChildAt(0).findViewById(R.id.overflow).performClick(); // removes Alpha
        idle();
        assertEquals(2, rows(dialog).getAdapter().getItemCount());
        assertEquals(2, PlayerController.getInstance().getPlayingList().size());
        assertEquals("Now playing (2)", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        main.onNext(null); // Beta's next is still Gamma
        assertTrue(Device.idleUntil(() -> text(main, R.id.title).equals("Gamma")));
        rows(dialog).getChildAt(0).performClick(); // Beta, bound before the removal as row 1
        assertTrue(Device.idleUntil(() -> text(main, R.id.title).equals("Beta")));

        dialog = openPlayingList();
        dialog.findViewById(R.id.clearBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, PlayerController.getInstance().getPlayingList().size());
        assertEquals(STOPPED, state());
    }

    /**
     * Refreshing the notification before any track must not fail. Once Alpha plays, the
     * notification uses channel_02 at low importance. The state, next and cancel broadcasts then
     * pause, skip to Beta and resume playing, and stop; cancel also removes the notification.
     */
    @Test
    public void notificationButtonsToggleSkipAndCancel() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MusicNotifier.getInstance().refresh(app); // before any track
        idle();
        play(0);
        assertEquals("Alpha", notificationText(R.id.title));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("channel_02").getImportance());
        app.sendBroadcast(new Intent("com.android.process.player.state"));
        idle();
        assertEquals(PAUSED, state());
        // While paused, the play-status icon is the paused mipmap.
        assertEquals(R.mipmap.ic_notification_paused, shadowOf(((ImageView) notificationView()
                .findViewById(R.id.playStatus)).getDrawable()).getCreatedFromResId());
        app.sendBroadcast(new Intent("com.android.process.player.next"));
        assertTrue(Device.idleUntil(() -> state().equals(PLAYING) && "Beta".equals(notificationText(R.id.title))));
        app.sendBroadcast(new Intent("com.android.process.player.cancel"));
        idle();
        assertEquals(STOPPED, state());
        assertNull(notification());
    }

    /**
     * The header's third row toggles the lock-screen setting, which is selected before it is ever
     * set. With the setting off, screen-off starts nothing. With it on, screen-off starts
     * LockScreenActivity, which shows the current track and has its own play, next and previous
     * controls. switch_look turns the setting off and finishes the lock screen.
     */
    @Test
    public void lockScreenSettingScreenOffAndControls() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = ((ViewGroup) ((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0)).getChildAt(2);
        assertTrue(row.isSelected()); // on until first set
        row.performClick();
        assertFalse(AppSettings.getBoolean(app, "_key_lock_screen_", true));
        play(0);
        // Cleared so the check below sees only activities started by the screen-off broadcast.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        row.performClick();
        assertTrue(AppSettings.getBoolean(app, "_key_lock_screen_", false));
        assertTrue(row.isSelected());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());

        // Built from the captured intent, as it would be launched.
        final LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        assertEquals("Alpha", text(lock, R.id.title));
        View playState = lock.findViewById(R.id.playState);
        assertTrue(playState.isSelected());
        playState.performClick();
        idle();
        assertFalse(playState.isSelected());
        lock.onNext(null);
        assertTrue(Device.idleUntil(() -> text(lock, R.id.title).equals("Beta") && playState.isSelected()));
        lock.onPrevious(null);
        assertTrue(Device.idleUntil(() -> text(lock, R.id.title).equals("Alpha")));
        lock.findViewById(R.id.switch_look).performClick();
        assertFalse(AppSettings.getBoolean(app, "_key_lock_screen_", true));
        assertTrue(lock.isFinishing());
    }

    /**
     * Each preset sets the duration to minutes times 60000; for example, 30 gives 1800000.
     * Reopening the dialog marks the chosen preset. A custom value of 1 gives 60000, selects
     * image5 and keeps the typed text. Playback then stops between 59 and 61 seconds later, and
     * the duration is reset to 0.
     */
    @Test
    public void sleepTimerOptionsAndRunningOut() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        play(0);
        int[] options = {R.id.layoutNotOpen, R.id.layoutTimer_10, R.id.layoutTimer_20, R.id.layoutTimer_30, R.id.layoutTimer_60};
        int[] marks = {R.id.image0, R.id.image1, R.id.image2, R.id.image3, R.id.image4};
        long[] minutes = {0, 10, 20, 30, 60};
        // Counting down from 60 makes "not open" (0) the last preset applied, so no preset timer
        // is still counting when the custom one is set.
        for (int i = options.length - 1; i >= 0; i--) {
            setTimer(options[i], null);
            assertEquals(minutes[i] * 60000, SleepTimer.getInstance().getDuration());
            main.onTimer(null);
            assertTrue(ShadowDialog.getLatestDialog().findViewById(marks[i]).isSelected());
            // Cancel closes the reopened dialog without changing the timer.
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        }
        setTimer(R.id.tagCustom, "1");
        assertEquals(60000, SleepTimer.getInstance().getDuration());
        main.onTimer(null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.image5).isSelected());
        assertEquals("1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // At 59 s playback continues; 2 s later, 61 s in total, the one-minute timer has stopped
        // it.
        idleFor(59000);
        assertEquals(PLAYING, state());
        idleFor(2000);
        assertEquals(STOPPED, state());
        assertEquals(0, SleepTimer.getInstance().getDuration());
    }

    /**
     * Opens the timer dialog, picks an option, types a custom minute count if one is given, and
     * confirms with ok. main must already be built.
     */
    private void setTimer(int option, String custom) {
        main.onTimer(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        if (custom != null) ((EditText) dialog.findViewById(R.id.editText)).setText(custom);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /**
     * Opens the now-playing dialog from the playingState view and idles, so the dialog exists
     * before it is returned.
     */
    private Dialog openPlayingList() {
        main.findViewById(R.id.playingState).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView rows(Dialog dialog) {
        return (RecyclerView) dialog.findViewById(R.id.recyclerView);
    }

    /** Plays the library's track at index the way the song list does, and waits for it. */
    private void play(int index) throws Exception {
        // The title is captured first so the wait below checks for the requested song, not just
        // any playing song.
        final String title = MusicLoader.getMusics(app).get(index).title;
        PlayerController.getInstance().setPlaylist(MusicLoader.getMusics(app));
        PlayerController.getInstance().playAt(index);
        assertTrue(Device.idleUntil(() -> state().equals(PLAYING)
                && title.equals(PlayerController.getInstance().getCurrentMusic().title)));
    }

    private static String state() {
        return PlayerController.getInstance().getPlayState();
    }

    /**
     * Reads Device.player's private playQueue, then that queue's private playMode, by reflection.
     * Renaming either field makes this throw NoSuchFieldException.
     */
    private static String queueMode() throws Exception {
        return (String) field(field(Device.player, "playQueue"), "playMode");
    }

    /**
     * Looks up the notification posted under id 1. It is null once cancelled, as the cancel test
     * asserts.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    /**
     * Applies the notification's RemoteViews content to build a real view tree, so its text and
     * icons can be read.
     */
    private View notificationView() {
        return notification().contentView.apply(app, null);
    }

    private String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span. Progress and
     * timer checks need this.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Looks only at fields declared on the owner's own class; getDeclaredField does not find
     * inherited fields.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
