/*
 * Tests the settings screen's links, the fade duration set on FadeActivity and in FadeDialog, and
 * the scan run by RescanActivity. Each fade choice is checked twice: in AppSettings under the fade
 * key, and in the service's playerA, read by reflection after the main looper drains. The scan's
 * AsyncTask work is captured in the background list instead of being handed to an executor, so
 * each test decides when the work runs and how far the main looper gets between reports.
 */
package com.miratia.music.player.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miratia.music.player.FadeActivity;
import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.RescanActivity;
import com.miratia.music.player.SettingActivity;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.dialog.FadeDialog;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.view.CircleProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, the fade duration (screen and dialog) and the rescan. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String FADE = "_key_music_fade_duration_";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The scan's background work, run by the test when it chooses. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        Device.setUp();
        PlayerController.getInstance(); // connected first, so a new fade goes to the service at once
        shadowOf(Looper.getMainLooper()).idle();
        // Set after the looper has idled, so only tasks started by the test's own activities are
        // captured.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @Test
    public void drawerOpensSettingsWhichOpensFadeAndRescan() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The Settings entry is found by its text in the navigation header, so a change to that
        // label breaks this lookup.
        click(((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0), "Settings");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so SettingActivity receives exactly what MainActivity
        // sent.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.settingFade).performClick();
        assertEquals(FadeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.settingRescan).performClick();
        assertEquals(RescanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.settingBack).performClick();
        // The back control finishes the screen instead of starting another one.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fadeChoiceIsStoredSentToPlayerOnConfirmAndReopened() {
        FadeActivity fade = Robolectric.setupActivity(FadeActivity.class);
        assertTrue(fade.findViewById(R.id.layoutTimer_10).isSelected()); // 2 s until one is stored
        fade.findViewById(R.id.layoutTimer_60).performClick();
        assertEquals(2000, AppSettings.getInt(app, FADE, 2000)); // nothing stored before OK
        // layoutTimer_60 followed by OK stores 10000 ms, and that value is selected again when the
        // screen reopens.
        confirm(fade, 10000);
        fade = Robolectric.setupActivity(FadeActivity.class);
        assertTrue(fade.findViewById(R.id.layoutTimer_60).isSelected());
        assertFalse(fade.findViewById(R.id.layoutTimer_10).isSelected());
        fade.findViewById(R.id.layoutNotOpen).performClick();
        // A fade of 0 is stored as a choice of its own, not read back as the 2000 default, since
        // layoutNotOpen is selected on reopening.
        confirm(fade, 0);
        assertTrue(Robolectric.setupActivity(FadeActivity.class).findViewById(R.id.layoutNotOpen).isSelected());
    }

    @Test
    public void customFadeIsClampedToOneToTwentySeconds() {
        FadeActivity fade = Robolectric.setupActivity(FadeActivity.class);
        EditText input = (EditText) fade.findViewById(R.id.editText);
        input.performClick();
        assertTrue(fade.findViewById(R.id.tagCustom).isSelected());
        // Each pair is the text typed and the text the field shows afterwards: 35 becomes 20, 0
        // and an empty field become 1, and 15 stays 15.
        for (String[] typed : new String[][]{{"35", "20"}, {"0", "1"}, {"", "1"}, {"15", "15"}}) {
            input.setText(typed[0]);
            assertEquals(typed[1], input.getText().toString());
        }
        // The field holds seconds and the stored value is milliseconds: 15 gives 15000.
        confirm(fade, 15000);
        fade = Robolectric.setupActivity(FadeActivity.class);
        assertTrue(fade.findViewById(R.id.tagCustom).isSelected());
        assertEquals("15", ((EditText) fade.findViewById(R.id.editText)).getText().toString());
    }

    /** A finger on the custom field, a number typed, OK: the number is stored. */
    @Test
    public void oneTapOnTheCustomFieldChoosesIt() {
        FadeActivity fade = Robolectric.setupActivity(FadeActivity.class);
        EditText input = (EditText) fade.findViewById(R.id.editText);
        // Sends a real touch down and up at (1, 1) instead of performClick, so the field's touch
        // handling is what selects the custom choice.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            input.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // Runs anything the touch posted before the text is set.
        shadowOf(Looper.getMainLooper()).idle();
        input.setText("15");
        // Storing 15000 only holds if the tap alone chose the custom field.
        confirm(fade, 15000);
    }

    @Test
    public void fadeDialogStoresZeroToSixSecondsOnOkOnly() {
        AppSettings.put(app, FADE, 3000);
        Activity host = Robolectric.setupActivity(SettingActivity.class);
        FadeDialog dialog = new FadeDialog(host);
        dialog.show();
        // The stored 3000 ms preselects image3 when the dialog opens.
        assertTrue(dialog.findViewById(R.id.image3).isSelected());
        dialog.findViewById(R.id.layoutTimer_5s).performClick();
        dialog.findViewById(R.id.cancel_button).performClick();
        // Cancel discards the 5 s pick: the stored value and the reopened dialog still show 3000.
        assertEquals(3000, AppSettings.getInt(app, FADE, -1));
        dialog = new FadeDialog(host);
        dialog.show();
        assertTrue(dialog.findViewById(R.id.image3).isSelected());
        dialog.findViewById(R.id.layoutTimer_6s).performClick();
        assertTrue(dialog.findViewById(R.id.image6).isSelected());
        assertFalse(dialog.findViewById(R.id.image3).isSelected());
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(6000, AppSettings.getInt(app, FADE, -1));
        // OK both stores the value and reaches the service's player.
        assertEquals(6000L, playerFade());
    }

    @Test
    public void rescanCountsAudioFilesShowsThemAndHandsThemToTheScanner() {
        Set<String> audio = new HashSet<>();
        // B.FLAC in upper case is expected among the results, so the file extension is matched
        // without regard to case.
        for (String name : new String[]{"a.mp3", "Album/B.FLAC", "Album/c.ogg", "Album/d.m4a", "Album/e.wav"})
            audio.add(touch("Music/" + name).getAbsolutePath());
        // A file that is not audio must be left out of both the count and the scanner's paths.
        touch("Music/Album/notes.txt");
        RescanActivity scan = Robolectric.setupActivity(RescanActivity.class);
        // The scan starts by itself when the screen opens, so the button already offers to stop
        // it.
        assertEquals("Stop scan", text(scan, R.id.scanState));
        // Runs the captured work on the test thread; its progress reports wait on the main looper
        // until the loop below releases them.
        for (Runnable work : background) work.run();
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask(); // the 5 reports
        assertEquals("5", text(scan, R.id.resultNum));
        assertEquals("1", text(scan, R.id.scanProgress)); // estimated as count / 5
        // After the five reports the path line shows a file under Music, with the message text as
        // prefix.
        assertTrue(text(scan, R.id.scanPath), text(scan, R.id.scanPath).matches("Scanning \\.\\.\\./Music/.+"));
        // Draining the looper runs the completion, which sets 100 % and turns the button back to
        // Start scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100", text(scan, R.id.scanProgress));
        assertEquals(100, ((CircleProgress) scan.findViewById(R.id.circleProgress)).getProgress());
        assertEquals("Start scan", text(scan, R.id.scanState));
        // The scanner gets exactly the five audio files, as absolute paths.
        assertEquals(audio, ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void rescanWithoutStoragePermissionAsksAndDoesNotScan() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        touch("Music/a.mp3");
        RescanActivity scan = Robolectric.setupActivity(RescanActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Without the permission no work was captured, so nothing scans and the state stays at
        // Start scan.
        runBackground();
        assertEquals("Start scan", text(scan, R.id.scanState));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void stopCancelsAndResetsThenStartScansAgain() {
        touch("Music/a.mp3");
        RescanActivity scan = Robolectric.setupActivity(RescanActivity.class);
        // Clicking while the scan is pending cancels it; the captured work then runs but saves
        // nothing and leaves the counters at 0.
        scan.findViewById(R.id.scanState).performClick();
        runBackground();
        assertEquals("Start scan", text(scan, R.id.scanState));
        assertEquals("0", text(scan, R.id.resultNum));
        assertEquals("0", text(scan, R.id.scanProgress));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // A second click starts a fresh task, captured again and run by runBackground.
        scan.findViewById(R.id.scanState).performClick();
        assertEquals("Stop scan", text(scan, R.id.scanState));
        runBackground();
        assertEquals("1", text(scan, R.id.resultNum));
        assertEquals("100", text(scan, R.id.scanProgress));
    }

    /** Presses the fade screen's OK and checks the value stored and in the service's players. */
    private void confirm(FadeActivity fade, int millis) {
        // OK is found by its text in the whole window.
        click(fade.getWindow().getDecorView(), "OK");
        assertTrue(fade.isFinishing());
        assertEquals(millis, AppSettings.getInt(app, FADE, -1));
        assertEquals((long) millis, playerFade());
    }

    private static long playerFade() {
        // Idles first so the new fade, sent to the service, has reached its player.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the service's playerA is checked; the field read is a long.
        Object player = ReflectionHelpers.getField(Device.player, "playerA");
        return ReflectionHelpers.getField(player, "fadeDuration");
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // When no view carries the text, get(0) fails the test with an IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    private void runBackground() {
        // Iterates over a copy, so work that queues more tasks does not change the list mid-loop;
        // anything added that way is dropped by clear.
        for (Runnable work : new ArrayList<>(background)) work.run();
        background.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File touch(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try {
            // Fails if the file already exists, so each path may be touched only once per test.
            assertTrue(file.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
