/*
 * Checks the storage and loading rules beneath the library screens. Song lists are driven straight
 * through DatabaseManager. MediaStore rows are inserted through the content resolver and read back
 * through MusicLoader. The folder tab of LocalMusicActivity is found by the tag a view-pager
 * fragment adapter gives its fourth page, "android:switcher:<pager id>:3".
 */
package com.miratia.music.player.library;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.LocalMusicActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Album;
import com.miratia.music.player.bean.Artist;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.util.MusicLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the library rests on: song-list storage, MediaStore grouping, folder grouping. */
public class RulesTest extends LibraryBase {

    /**
     * Builds a bare Music with only id and title set. The test shows the id decides duplicates and
     * removal, and the title is what gets read back.
     */
    static Music music(String id, String title) {
        Music music = new Music();
        music.id = id;
        music.title = title;
        return music;
    }

    /**
     * Inserting an existing list id again keeps the first name, so A stays and Again is dropped.
     * Adding the same song id twice stores one entry. Removing a song from one list leaves it in
     * the others. Deleting a list drops its songs too, so a recreated list b starts empty while
     * list a still holds y.
     */
    @Test
    public void songListsKeepOneEntryPerSongAndDeleteWhole() {
        Context c = App.getInstance();
        DatabaseManager db = DatabaseManager.getInstance();
        db.insertSonglist(c, "a", "A");
        db.insertSonglist(c, "a", "Again");
        db.insertSonglist(c, "b", "B");
        assertEquals(asList("A", "B"), songLists());
        db.addToMenu(c, "a", music("1", "x"));
        db.addToMenu(c, "a", music("1", "x"));
        db.addToMenu(c, "a", music("2", "y"));
        db.addToMenu(c, "b", music("1", "x"));
        assertEquals(asList("x", "y"), songs("a"));
        assertEquals(asList("x"), songs("b"));

        db.removeFromMenu(c, "a", "1");
        assertEquals(asList("y"), songs("a"));
        assertEquals(asList("x"), songs("b"));
        db.deleteSonglist(c, "b");
        assertEquals(asList("A"), songLists());
        assertTrue(songs("b").isEmpty());
        db.insertSonglist(c, "b", "B");
        assertTrue(songs("b").isEmpty());
        assertEquals(asList("y"), songs("a"));
    }

    /**
     * Three music rows plus one row marked not music. The loader sorts songs by title, groups
     * artists and albums by id, and leaves the non-music row out of every result.
     */
    @Test
    public void loaderGroupsByIdAndSearchesTitleOrArtistOfMusicOnly() throws Exception {
        Context c = App.getInstance();
        song("d", "Zed", "Ann", "Red");
        song("d", "Echo", "Bob", "Red");
        song("d", "Alps", "Ann", "Blue");
        ContentValues ringtone = new ContentValues();
        ringtone.put(MediaStore.Audio.Media.TITLE, "Ring");
        ringtone.put(MediaStore.Audio.Media.ARTIST, "Ann");
        ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        c.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);

        // Alps, Echo, Zed is title order; the insertion order was Zed, Echo, Alps.
        assertEquals(asList("Alps", "Echo", "Zed"), names(MusicLoader.getMusics(c)));
        List<Artist> artists = MusicLoader.getArtists(c);
        // Ann has two songs on two albums but counts as one artist.
        assertEquals(2, artists.size());
        assertEquals("Ann", artists.get(0).name);
        assertEquals("Bob", artists.get(1).name);
        assertEquals(asList("Alps", "Zed"), names(MusicLoader.getArtistMusics(c, artists.get(0).id)));
        List<Album> albums = MusicLoader.getAlbums(c);
        assertEquals(2, albums.size());
        // Blue sorts before Red. Blue's artist is Ann, the artist of its only song.
        assertEquals("Blue", albums.get(0).title);
        assertEquals("Ann", albums.get(0).artist);
        assertEquals("Red", albums.get(1).title);
        assertEquals(asList("Echo", "Zed"), names(MusicLoader.getAlbumMusics(c, albums.get(1).id)));

        // "aNN" matches artist Ann case-insensitively, and "ch" matches inside the title Echo.
        // "ring" matches only the non-music row, so it returns nothing. "it's" and "_" return
        // nothing and do not throw, so the underscore is not treated as a match-any wildcard.
        assertEquals(asList("Alps", "Zed"), names(MusicLoader.search(c, "aNN")));
        assertEquals(asList("Echo"), names(MusicLoader.search(c, "ch")));
        assertTrue(MusicLoader.search(c, "ring").isEmpty());
        assertTrue(MusicLoader.search(c, "it's").isEmpty());
        assertTrue(MusicLoader.search(c, "_").isEmpty());
    }

    /**
     * With no songs, the folder tab finishes loading with no rows. Songs in x/Music, y/Music and
     * x/Other then give two rows, because grouping uses only the last directory name. So x/Music
     * and y/Music merge into one Music row with 2 songs.
     */
    @Test
    public void foldersGroupByDirectoryNameAndAnEmptyLibraryShowsNone() throws Exception {
        final LocalMusicActivity empty = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        final View folders = empty.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":3").getView();
        await(() -> folders.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        assertTrue(titles(list(folders)).isEmpty());
        empty.finish();

        song("x/Music", "One", "A", "A");
        song("y/Music", "Two", "A", "A");
        song("x/Other", "Three", "A", "A");
        LocalMusicActivity activity = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        final RecyclerView list = list(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":3").getView());
        await(() -> titles(list).size() == 2);
        assertEquals("2 songs", text(row(list, "Music"), R.id.subtitle));
        // The subtitle says "songs" even for a count of one.
        assertEquals("1 songs", text(row(list, "Other"), R.id.subtitle));
    }
}
