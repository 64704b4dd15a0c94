/*
 * Drives LocalMusicActivity and the screens it opens over songs created by LibraryBase.song. tab
 * finds each pager page's fragment by its pager tag, and library fills three songs and waits until
 * the tabs for songs, folders and song lists are loaded. The tests cover the tabs, the player bar
 * and shuffle, the content screens a tab row opens, a media store that refuses queries, song-list
 * editing, count binding on recycled rows, and the row menu.
 */
package com.miratia.music.player.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.miratia.music.player.FolderContentActivity;
import com.miratia.music.player.LocalMusicActivity;
import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.device.Device;
import com.miratia.music.player.device.MediaStoreProvider;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.e_player.PlayQueue;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.MusicLoader;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library screen, the content screens, song lists and the row menu. */
public class LibraryTest extends LibraryBase {
    private LocalMusicActivity activity;

    /**
     * Pages are found by the tag FragmentPagerAdapter gives them, android:switcher:<pager
     * id>:<position>. A page that was never created has no fragment, and the call then throws.
     */
    View tab(int i) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i).getView();
    }

    /** The library screen over three songs in the folders a/Music and b/Other, all tabs loaded. */
    void library() throws Exception {
        // Tab 0 must show all three songs, tab 3 two folders and tab 4 one list, Favorites. Tabs 1
        // and 2 are not waited on.
        song("a/Music", "One", "Xa", "P");
        song("a/Music", "Two", "Yb", "Q");
        song("b/Other", "Three", "Xa", "Q");
        activity = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        await(() -> titles(list(tab(0))).size() == files.size() && titles(list(tab(3))).size() == 2
                && titles(list(tab(4))).size() == 1);
    }

    @Test
    public void libraryScreenTabsAndPlayerBar() throws Exception {
        library();
        // All songs are ordered by title: One, Three, Two. Folders are compared as a set, so their
        // order does not matter.
        assertEquals(asList("One", "Three", "Two"), titles(list(tab(0))));
        assertEquals(asList("Xa", "Yb"), titles(list(tab(1))));
        assertEquals(asList("P", "Q"), titles(list(tab(2))));
        assertEquals(new HashSet<>(asList("Music", "Other")), new HashSet<>(titles(list(tab(3)))));
        assertEquals(asList("Favorites"), titles(list(tab(4))));

        // The title views are numbered from 1, so title_3 selects page 2.
        activity.findViewById(R.id.title_3).performClick();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.title_3).isSelected());
        assertFalse(activity.findViewById(R.id.title_1).isSelected());

        final View playState = activity.findViewById(R.id.playState);
        final ViewGroup bar = (ViewGroup) playState.getParent();
        // Playing Three marks playState as selected and shows its title and artist Xa in the bar.
        row(list(tab(0)), "Three").performClick();
        await(() -> playState.isSelected() && text(bar, R.id.title).equals("Three") && text(bar, R.id.subtitle).equals("Xa"));
        playState.performClick();
        await(() -> !playState.isSelected());
        // The bar's fourth child skips to the next song, Two, which follows Three in the list
        // order.
        bar.getChildAt(3).performClick();
        await(() -> text(bar, R.id.title).equals("Two"));

        // The floating button plays in random mode. The mode is checked both in the stored setting
        // and in the player's private PlayQueue, read by reflection.
        tab(0).findViewById(R.id.floatBtn).performClick();
        await(() -> "_music_playing_".equals(PlayerController.getInstance().getPlayState()) && current() != null);
        assertEquals("_music_mode_random_", AppSettings.getString(activity, "_music_mode_", null));
        Field queue = Device.player.getClass().getDeclaredField("playQueue"), mode = PlayQueue.class.getDeclaredField("playMode");
        queue.setAccessible(true);
        mode.setAccessible(true);
        assertEquals("_music_mode_random_", mode.get(queue.get(Device.player)));

        bar.performClick();
        // Tapping the bar opens MainActivity and finishes the library screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentScreensListAndPlayTheirSongs() throws Exception {
        library();
        // Two is put in Favorites, so the Favorites screen has one song to list.
        DatabaseManager.getInstance().addToMenu(App.getInstance(), FAVOURITES, MusicLoader.search(App.getInstance(), "Two").get(0));
        // Each entry holds the tab index, the row title to tap and the songs that screen should
        // list, in order.
        Object[][] screens = {{1, "Xa", asList("One", "Three")}, {2, "Q", asList("Three", "Two")},
                {3, "Music", asList("One", "Two")}, {4, "Favorites", asList("Two")}};
        for (Object[] screen : screens) {
            row(list(tab((Integer) screen[0])), (String) screen[1]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Activity content = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            final RecyclerView songs = list(content.getWindow().getDecorView());
            final List<?> expected = (List<?>) screen[2];
            await(() -> titles(songs).equals(expected));
            assertEquals(screen[1], text(content.getWindow().getDecorView(), R.id.pageTitle));
            final String last = (String) expected.get(expected.size() - 1);
            row(songs, last).performClick();
            await(() -> last.equals(current()));
            // Tapping a song on a content screen queues exactly that screen's songs.
            assertEquals(expected, queue());
        }
    }

    /** The device's media store as it answers without the storage permission. */
    public static class RefusingMediaStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query fails, as the media store does when the app lacks the storage
            // permission.
            throw new SecurityException("no storage permission");
        }
    }

    @Test
    public void tabsEndTheirLoadingWhenTheLibraryCannotBeRead() throws Exception {
        // Registering under the media authority puts this provider in place of the device's media
        // store.
        Robolectric.setupContentProvider(RefusingMediaStore.class, "media");
        activity = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        // Tabs 0 to 3 read the media store; tab 4 is not checked.
        for (final int i : new int[]{0, 1, 2, 3}) {
            await(() -> tab(i).findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
            assertTrue(titles(list(tab(i))).isEmpty());
        }
    }

    @Test
    public void songListsCreateRenameDelete() throws Exception {
        library();
        RecyclerView lists = list(tab(4));
        // Favorites has no overflow, so it can be neither renamed nor deleted.
        assertEquals(View.GONE, row(lists, "Favorites").findViewById(R.id.overflow).getVisibility());
        tab(4).findViewById(R.id.floatBtn).performClick();
        // An empty name shows the playlist_not_null toast and adds no list.
        input("");
        assertEquals(activity.getString(R.string.playlist_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Favorites"), titles(lists));

        tab(4).findViewById(R.id.floatBtn).performClick();
        input("Road");
        assertEquals(asList("Favorites", "Road"), titles(lists));
        menu(row(lists, "Road"), "Rename");
        input("Trip");
        assertEquals(asList("Favorites", "Trip"), titles(lists));
        // The rename reaches the database as well as the screen.
        assertEquals(asList("Favorites", "Trip"), songLists());
        menu(row(list(tab(0)), "One"), "Add to song list"); // the tab reloads through EventBus
        final RecyclerView picker = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        await(() -> titles(picker).contains("Trip"));
        row(picker, "Trip").performClick();
        // The count refreshes only once the tab reloads, hence the wait.
        await(() -> text(row(lists, "Trip"), R.id.subtitle).equals("1 songs"));
        menu(row(lists, "Trip"), "Delete");
        assertEquals(asList("Favorites"), titles(lists));
        assertEquals(asList("Favorites"), songLists());
    }

    @Test
    public void aScrolledSongListRowShowsTheCountOfItsOwnList() throws Exception {
        song("a/Music", "One", "Xa", "P");
        for (int i = 10; i < 30; i++) {
            // There are twenty lists, L10 to L29; only L20 to L29 hold a song, so the check can
            // tell a row showing another list's count.
            DatabaseManager.getInstance().insertSonglist(App.getInstance(), "l" + i, "L" + i);
            if (i >= 20) DatabaseManager.getInstance().addToMenu(App.getInstance(), "l" + i, MusicLoader.getMusics(App.getInstance()).get(0));
        }
        activity = Robolectric.buildActivity(LocalMusicActivity.class).setup().get();
        final RecyclerView lists = list(tab(4));
        // The wait also covers each row's count, which is filled in by a separate query.
        await(() -> titles(lists).size() > 0 && !counts(lists).contains(""));
        final List<Runnable> queries = new ArrayList<>();
        // IO work is collected instead of run, so the test chooses the order in which the count
        // queries finish.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(queries::add));
        try {
            lists.scrollBy(0, lists.getHeight()); // rows bound to L16.. (no songs) are recycled for
            lists.scrollBy(0, lists.getHeight()); // L2x (1 song each) while their queries run
            while (!queries.isEmpty()) queries.remove(queries.size() - 1).run(); // the later query ends first
        } finally {
            // Resetting in finally returns the IO scheduler to normal even when the scroll fails.
            RxJavaPlugins.reset();
        }
        assertEquals("L21", titles(lists).get(0));
        assertFalse(counts(lists).contains("0 songs"));
    }

    /**
     * The subtitles of the rows now on screen, in row order.
     */
    static List<String> counts(RecyclerView list) {
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) counts.add(text(list.getChildAt(i), R.id.subtitle));
        return counts;
    }

    @Test
    public void rowMenuOfAllSongsAndOfAFolder() throws Exception {
        // A fourth song in b/Other gives the Other folder two songs.
        song("b/Other", "Four", "Zc", "R");
        library();
        // This deletes One and leaves Three playing.
        rowMenu(list(tab(0)), "One", "Three");
        Intent intent = new Intent(activity, FolderContentActivity.class).putExtra("title", "Other");
        ActivityController<FolderContentActivity> folder = Robolectric.buildActivity(FolderContentActivity.class, intent).setup();
        final RecyclerView songs = list(folder.get().getWindow().getDecorView());
        await(() -> titles(songs).equals(asList("Four", "Three")));
        // On the folder screen Three is the one deleted, and Four is played.
        rowMenu(songs, "Three", "Four");
        folder.newIntent(new Intent(intent).putExtra("title", "Music")); // the screen shows another folder
        // Music now holds only Two, since One was deleted in the first rowMenu.
        await(() -> titles(songs).contains("Two"));
        row(songs, "Two").performClick();
        await(() -> "Two".equals(current()));
    }
}
