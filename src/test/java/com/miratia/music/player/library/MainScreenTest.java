/*
 * Drives MainActivity under Robolectric against a library seeded through the shared base class,
 * and checks the favourite heart, the add-to-list dialog, the search bar and the rating prompt.
 * Each call to main() builds a new activity, so a second build within a test reads whatever the
 * first one stored; the favourite and rating checks depend on this. Results arrive after loading,
 * so each check first waits with await or idle. Rows are then looked up by title, not by position.
 */
package com.miratia.music.player.library;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.dialog.RatingDialog;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.util.MusicLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: favourites and add-to-list, search, the rating dialog. */
public class MainScreenTest extends LibraryBase {

    /**
     * Creates, starts and resumes a new MainActivity on every call. Calling it twice in one test
     * acts like a later app start, so settings and rows stored by the first instance are seen by
     * the second.
     */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the drawable resource the favourite button was last given, so the tests can tell the
     * filled heart from the outline. The view id is spelled exactly as the layout declares it.
     */
    static int heart(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.faverite)).getDrawable()).getCreatedFromResId();
    }

    /**
     * With nothing playing, tapping the heart only shows a toast and stores nothing. Once Beta
     * plays, each tap toggles Beta in the favourites list. A newly built screen also shows the
     * filled heart, so the icon comes from storage and not from the old view.
     */
    @Test
    public void favouriteHeartAndAddToListAreKept() throws Exception {
        song("m", "Alpha", "Ann", "A");
        song("m", "Beta", "Bob", "B");
        DatabaseManager.getInstance().insertSonglist(App.getInstance(), FAVOURITES, "Favorites");
        DatabaseManager.getInstance().insertSonglist(App.getInstance(), "road", "Road");
        final MainActivity main = main();
        View heart = main.findViewById(R.id.faverite);
        heart.performClick();
        assertEquals("Please click one song to play", ShadowToast.getTextOfLatestToast());
        assertTrue(songs(FAVOURITES).isEmpty());

        // Index 1 is Beta because the loader returns songs in title order (Alpha, Beta), which the
        // loader test checks.
        PlayerController.getInstance().setPlaylist(MusicLoader.getMusics(App.getInstance()));
        PlayerController.getInstance().playAt(1);
        // Waiting for the title to read Beta first means the heart acts on the song that is
        // actually current.
        await(() -> text(main.getWindow().getDecorView(), R.id.title).equals("Beta"));
        heart.performClick();
        assertEquals(asList("Beta"), songs(FAVOURITES));
        assertEquals(R.mipmap.ic_favrite_p, heart(main));
        // A second MainActivity, built while Beta still plays, must show the filled heart on its
        // own.
        assertEquals(R.mipmap.ic_favrite_p, heart(main()));
        heart.performClick();
        assertTrue(songs(FAVOURITES).isEmpty());
        assertEquals(R.mipmap.ic_favrite, heart(main));

        ((ViewGroup) heart.getParent()).getChildAt(1).performClick();
        // The heart's sibling at index 1 has just opened the song-list chooser. Its list is read
        // from the latest dialog's window and awaited until both stored lists appear.
        final RecyclerView lists = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        await(() -> titles(lists).size() == 2);
        // Choosing Road adds the current song, Beta, to that list. idle lets the pending work
        // finish before the database is read.
        row(lists, "Road").performClick();
        idle();
        assertEquals(asList("Beta"), songs("road"));
    }

    /**
     * Search replaces the page title with an input field. A blank query is ignored: no adapter is
     * set and no loading indicator shows. A padded query is trimmed and matched case-insensitively
     * on title or artist. For example, "AL" finds Alpha by its title, Beta through artist Alfred
     * and Delta through artist Sal.
     */
    @Test
    public void searchListsSongsByTitleOrArtistWithTheRowMenu() throws Exception {
        song("m", "Alpha", "Ann", "A");
        song("m", "Beta", "Alfred", "B");
        song("m", "Gamma", "Bob", "C");
        song("m", "Delta", "Sal", "D");
        DatabaseManager.getInstance().insertSonglist(App.getInstance(), FAVOURITES, "Favorites");
        MainActivity main = main();
        View search = main.findViewById(R.id.search);
        EditText edit = (EditText) main.findViewById(R.id.searchText);
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.searchRecycler);
        search.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pageTitle).getVisibility());

        edit.setText("  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertNull(results.getAdapter());
        assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());

        edit.setText(" AL");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> titles(results).equals(asList("Alpha", "Beta", "Delta")));
        assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());
        rowMenu(results, "Alpha", "Beta");
        row(results, "Delta").performClick(); // bound as row 2 before Alpha was deleted
        await(() -> "Delta".equals(current()));
        // Searching "bob" matches only the artist of Gamma, so it returns one row.
        edit.setText("bob");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> titles(results).equals(asList("Gamma")));
        row(results, "Gamma").performClick();
        await(() -> "Gamma".equals(current()));
        // Tapping a result plays only that song: the queue holds just Gamma, not the whole result
        // list.
        assertEquals(asList("Gamma"), queue());
        // Tapping search again while the field is open clears the text but leaves the field open.
        search.performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Back leaves search mode instead of finishing the activity: the field and results are
        // hidden and the page title returns.
        main.onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pageTitle).getVisibility());
        assertFalse(main.isFinishing());
    }

    /**
     * The prompt stays hidden on the first start and appears on the second. Five stars close it
     * and open the store page for this package. A third start shows no new dialog, so the
     * shown-dialogs count stays at one.
     */
    @Test
    public void ratingDialogShowsOnTheSecondStartOnly() throws Exception {
        main();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = main();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        dialog.findViewById(R.id.star_5).performClick();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.miratia.music.player", market.getDataString());
        main();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The last child of the navigation header reopens the dialog by hand. Four stars only
        // select a rating and leave it open. The positive button then closes it, shows a thank-you
        // toast and starts no activity.
        ViewGroup header = (ViewGroup) ((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star_4).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(" Thank You For Your Support", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
