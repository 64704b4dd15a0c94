/*
 * Base class of the library tests: every test starts with Device.setUp and an empty temporary
 * folder. song creates a real file and its MediaStore row and records both under the title. The
 * other helpers then find rows by title in a RecyclerView, pick popup-menu items, fill the input
 * dialog and read the player's queue and the song-list database. rowMenu is a scenario shared by
 * several list screens; it needs the list to be on screen and both titles to be present and
 * distinct.
 */
package com.miratia.music.player.library;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.playlist.DatabaseManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the library tests: the device, a fresh song-list database, songs on disk. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryBase {
    /**
     * The song-list id whose list the picker shows as Favorites, as rowMenu checks by tapping that
     * row.
     */
    static final String FAVOURITES = "0x0x0x0x0x0x0x0x";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both maps are keyed by title, so a second song with the same title replaces the first entry.
     */
    final Map<String, File> files = new HashMap<>();
    final Map<String, Long> ids = new HashMap<>();

    @Before
    public void setUpDevice() throws Exception {
        Device.setUp();
    }

    /** A real file dir/title.mp3 under the temporary folder, with its MediaStore row. */
    void song(String dir, String title, String artist, String album) throws Exception {
        File file = new File(tmp.getRoot(), dir + "/" + title + ".mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        files.put(title, file);
        // The id returned by the media store is what the Share item's stream Uri is built from.
        ids.put(title, Device.mediaStore.addSong(file.getPath(), title, artist, album, Device.DURATION));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is still false when Device.idleUntil gives up.
        assertTrue(Device.idleUntil(condition));
    }

    static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.recyclerView);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(View row) {
        // Song rows hold their title in R.id.title; other rows, such as folders and song lists,
        // use list_text.
        return text(row, row.findViewById(R.id.title) != null ? R.id.title : R.id.list_text);
    }

    /** The titles of the rows the list shows now. */
    static List<String> titles(RecyclerView list) {
        // Idling first lets adapter updates posted to the main looper reach the rows. Only
        // attached children are read, so the result covers the rows on screen rather than the
        // whole adapter.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(title(list.getChildAt(i)));
        return titles;
    }

    static View row(RecyclerView list, String title) {
        // The index into titles is also the child index, since both walk the children in order. A
        // duplicate title gives the first match.
        int i = titles(list).indexOf(title);
        if (i < 0) throw new AssertionError(title + " not in " + titles(list));
        return list.getChildAt(i);
    }

    /** Opens the row's overflow menu and picks the item with this title. */
    static void menu(View row, String item) {
        row.findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
                // The listener is called directly with the matching item. Titles must match
                // exactly, and a missing item fails with its title.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    /** Types the name into the InputDialog on screen and confirms it. */
    static void input(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        dialog.findViewById(R.id.positive).performClick();
        idle();
        // The dialog must close on confirm, even for a name the screen then rejects.
        assertFalse(dialog.isShowing());
    }

    static String current() {
        Music music = PlayerController.getInstance().getCurrentMusic();
        return music == null ? null : music.title;
    }

    static List<String> names(List<Music> musics) {
        List<String> titles = new ArrayList<>();
        for (Music music : musics) titles.add(music.title);
        return titles;
    }

    static List<String> queue() {
        return names(PlayerController.getInstance().getPlayingList());
    }

    static List<String> songs(String listId) {
        return names(DatabaseManager.getInstance().getMenuSongs(App.getInstance(), listId));
    }

    static List<String> songLists() {
        List<String> titles = new ArrayList<>();
        for (Songlist list : DatabaseManager.getInstance().getSonglists(App.getInstance())) titles.add(list.title);
        return titles;
    }

    /**
     * The row menu of a list of songs on screen, through the rows of two of them: plays
     * `second`, then uses the other items on `first`, which it deletes at the end.
     */
    void rowMenu(final RecyclerView list, final String first, final String second) throws Exception {
        // shown is taken before playing, because the queue is expected to be the list in its shown
        // order.
        List<String> shown = titles(list);
        menu(row(list, second), "Play");
        await(() -> second.equals(current()));
        assertEquals(shown, queue());
        menu(row(list, first), "Play next");
        // Play next places first right after second: with shown [One, Three, Two] and second Three
        // at index 1, One is at index 2.
        assertEquals(first, queue().get(shown.indexOf(second) + 1));
        menu(row(list, first), "Add to queue");
        assertEquals(first, queue().get(queue().size() - 1));

        menu(row(list, first), "Add to song list");
        final RecyclerView lists = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The picker loads its lists asynchronously, so the test waits for the Favorites row.
        await(() -> titles(lists).contains("Favorites"));
        assertFalse(songs(FAVOURITES).contains(first));
        row(lists, "Favorites").performClick();
        idle();
        assertTrue(songs(FAVOURITES).contains(first));
        menu(row(list, first), "Add to song list");
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutCreate).performClick();
        input("Mix");
        assertTrue(songLists().contains("Mix"));

        menu(row(list, first), "Share");
        // Share starts a chooser wrapping ACTION_SEND, whose stream is the song's media-store Uri
        // built from the id recorded by song.
        Intent chooser = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(first)),
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(row(list, first), "Delete");
        // Deleting removes the file from disk and the row from the list, and passes the path to
        // the media scanner.
        assertFalse(files.get(first).exists());
        assertFalse(titles(list).contains(first));
        assertEquals(shown.size() - 1, titles(list).size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files.get(first).getPath()));
    }
}
