/*
 * Runs the main player screen. It mirrors PlayerController's song, play state, progress and play
 * mode into the views, and it updates them from PlayerListenerManager callbacks between onStart
 * and onStop; each callback posts its work to MainHandler. The title bar switches between menu
 * mode and search mode through string tags on menuIcon and searchIcon. Search runs
 * MusicLoader.search with RxJava and fills a RecyclerView, and each result's menu can play, queue,
 * add to a playlist, share or delete that song. Favorites are a DatabaseManager list under a fixed
 * id. onCreate must call init before any handler or callback touches the views.
 */
package com.miratia.music.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.client.b;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.OnItemViewClickListener;
import com.miratia.music.player.adapter.SearchAdapter;
import com.miratia.music.player.base.App;
import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.dialog.CustomTimerDialog;
import com.miratia.music.player.dialog.EqualizerDialog;
import com.miratia.music.player.dialog.InputDialog;
import com.miratia.music.player.dialog.PlayingListDialog;
import com.miratia.music.player.dialog.RatingDialog;
import com.miratia.music.player.dialog.ResultCallback;
import com.miratia.music.player.dialog.SongListSelectDialog;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.PlayerListenerManager;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.ImageLoader;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.util.MusicLoader;
import com.miratia.music.player.util.MusicUtils;
import com.miratia.music.player.util.event.EventBus;
import com.miratia.music.player.util.media.MediaScanner;
import com.miratia.music.player.util.menu.MusicMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Main playback activity with search, playlist, equalizer, timer features
public class MainActivity extends BaseActivity implements PlayerListenerManager.PlayerListener {

    // region UI components and state variables
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView currentProgressText;
    private TextView totalLengthText;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Its drawable is cast to AnimationDrawable, which is started while playing and stopped
     * otherwise, in refreshPlayerState and onStateChanged.
     */
    private ImageView playingStateIcon;
    /**
     * Selected while playing and unselected otherwise; refreshPlayerState and onStateChanged keep
     * it in step, and the seek bar listener reads it.
     */
    private ImageView playStateIcon;
    private ImageView playModeIcon;
    private ImageView pageCoverImage;
    private ImageView blurBackground;
    private RecyclerView searchRecycler;
    private FrameLayout loadingLayout;
    /**
     * Its tag is "menu" or "search". onMenu, onBackPressed and onDestroy branch on it by calling
     * equals on the tag, so init must set the tag before any of them runs.
     */
    private ImageView menuIcon;
    private TextView pageTitle;
    private EditText searchEdit;
    /**
     * Its tag is "menu" outside search mode, "search" while the search field is empty, and
     * "search_close" while it has text; onSearch picks its action from the tag.
     */
    private ImageView searchIcon;
    private ImageView favoriteIcon;

    private ViewPager viewPager;
    /**
     * Holds the two pager pages in order: index 0 is the animation page and index 1 is the cover
     * page. The pager adapter adds and removes these same view instances.
     */
    private ArrayList<View> pageViews;
    private ImageView pagePoint1;
    private ImageView pagePoint2;

    private ImageView animView1;
    private ImageView animView2;
    private ImageView animViewB;
    /**
     * The three animations on the first page are always started and stopped together, in onStart,
     * onStop and onStateChanged.
     */
    private AnimationDrawable animDrawable1;
    private AnimationDrawable animDrawable2;
    private AnimationDrawable animDrawableB;

    /**
     * Stays null until PlayerController reports a song. Most playback handlers show a toast
     * instead of acting while it is null.
     */
    private Music currentMusic = null;
    private FrameLayout bannerContainer;
    private LinearLayout searchLayout;

    // Puts the banner ad view into the banner container
    private Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            View bannerView = b.a("banner");
            if (bannerView != null) {
                // A view that already has a parent cannot be added to another one; Android throws
                // IllegalStateException. So the old parent is emptied first, which also removes
                // any other children it holds.
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeAllViews();
                }
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();
                    bannerContainer.addView(bannerView);
                }
            }
        }
    };
    // endregion

    // region Search variables
    private io.reactivex.disposables.Disposable searchDisposable = null;
    /**
     * Created on the first search result. exitSearchMode releases it and sets it to null, so the
     * next search session builds a new adapter.
     */
    private AbstractListAdapter musicAdapter = null;
    /**
     * The list shown last. The click handlers read this field rather than a captured list, so
     * after a new search they act on the latest results.
     */
    private ArrayList<Music> searchResults = null;
    // endregion

    // region Click handlers
    public void onPlaylist(View view) {
        startActivity(new Intent(this, LocalMusicActivity.class));
    }

    public void onEqualizer(View view) {
        startActivity(new Intent(this, EqualizerActivity.class));
    }

    public void onLockScreen(View view) {
        // The stored flag defaults to true when it was never saved, so the first tap turns it off.
        // The view's selected state is set to the new value so it matches the header set up in
        // addNavigationHeader.
        boolean isLockScreenEnabled = AppSettings.getBoolean(this, "_key_lock_screen_", true);
        if (isLockScreenEnabled) {
            view.setSelected(false);
            AppSettings.put(this, "_key_lock_screen_", false);
        } else {
            view.setSelected(true);
            AppSettings.put(this, "_key_lock_screen_", true);
        }
    }

    public void onTimer(View view) {
        CustomTimerDialog dialog = new CustomTimerDialog(this);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // nothing
            }
        });
    }

    public void OnSettings(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void onRate(View view) {
        RatingDialog dialog = new RatingDialog(this);
        dialog.show();
    }

    public void onMenu(View view) {
        // In search mode the menu icon acts as a back button and leaves search. Otherwise it
        // toggles the navigation drawer.
        boolean isSearchMode = menuIcon.getTag().equals("search");
        if (isSearchMode) {
            exitSearchMode();
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    public void onSearch(View view) {
        // The "menu" tag enters search mode. "search_close", which the watcher sets once the field
        // has text, clears the query. "search", set while the field is empty, does nothing.
        boolean isMenuMode = searchIcon.getTag().equals("menu");
        if (isMenuMode) {
            enterSearchMode();
        } else if (searchIcon.getTag().equals("search_close")) {
            closeSearch();
        } else if (searchIcon.getTag().equals("search")) {
            // stay in search mode, do nothing
        }
    }

    /**
     * Previous and next need a current song. Without one, only a toast is shown.
     */
    public void onPrevious(View view) {
        if (currentMusic == null) {
            Toast.makeText(this, "Please click one song to play", Toast.LENGTH_SHORT).show();
        } else {
            PlayerController.getInstance().playPrevious();
        }
    }

    public void onNext(View view) {
        if (currentMusic == null) {
            Toast.makeText(this, "Please click one song to play", Toast.LENGTH_SHORT).show();
        } else {
            PlayerController.getInstance().playNext();
        }
    }

    public void onVisualizer(View view) {
        startActivity(new Intent(this, VisualizerActivity.class));
    }

    public void onPlayingList(View view) {
        PlayingListDialog dialog = new PlayingListDialog(this);
        dialog.show();
    }

    public void onEffShow(View view) {
        EqualizerDialog dialog = new EqualizerDialog(this);
        dialog.show();
    }

    /**
     * The database is checked first and the state then flips. For example, if the song is already
     * a favorite, the icon changes to ic_favrite and the song is removed by id. Otherwise the icon
     * changes to ic_favrite_p and the whole Music object is added.
     */
    public void onFaverited(View view) {
        if (currentMusic != null) {
            boolean isFav = isFavorite(currentMusic);
            if (isFav) {
                favoriteIcon.setImageResource(R.mipmap.ic_favrite);
                // This is the same fixed list id that isFavorite reads, so the icon and the stored
                // list stay consistent.
                DatabaseManager.getInstance().removeFromMenu(this, "0x0x0x0x0x0x0x0x", currentMusic.id);
            } else {
                favoriteIcon.setImageResource(R.mipmap.ic_favrite_p);
                DatabaseManager.getInstance().addToMenu(this, "0x0x0x0x0x0x0x0x", currentMusic);
            }
        } else {
            Toast.makeText(this, "Please click one song to play", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no current song this returns silently; unlike onShare, it shows no toast.
     */
    public void onAddList(View view) {
        if (currentMusic != null) {
            showAddToPlaylist();
        }
    }

    public void onShare(View view) {
        if (currentMusic != null) {
            MusicUtils.share(App.getInstance(), currentMusic);
        } else {
            Toast.makeText(this, "Please click one song to play", Toast.LENGTH_SHORT).show();
        }
    }
    // endregion

    // region Rating dialog logic
    private void showRateDialogIfNeeded() {
        // Two flags default to true. On the first run parse_1 is cleared and nothing is shown. On
        // the next run parse_2 is cleared and the rating dialog opens once. After that, both flags
        // are false and nothing happens.
        boolean firstLaunch = AppSettings.getBoolean(this, "parse_1", true);
        if (firstLaunch) {
            AppSettings.put(this, "parse_1", false);
        } else {
            boolean secondLaunch = AppSettings.getBoolean(this, "parse_2", true);
            if (secondLaunch) {
                AppSettings.put(this, "parse_2", false);
                RatingDialog dialog = new RatingDialog(this);
                dialog.show();
            }
        }
    }
    // endregion

    // region Back button handling
    @Override
    public void onBackPressed() {
        // While search mode is on, Back leaves search mode instead of closing the activity. The
        // null check covers a press before init has run.
        if (menuIcon != null && menuIcon.getTag().equals("search")) {
            exitSearchMode();
        } else {
            super.onBackPressed();
        }
    }
    // endregion

    // Shows the banner now, or after a delay
    private void postBanner(boolean delayed) {
        // Any pending post is removed first, so at most one banner post waits at a time. The
        // delayed case waits 45000 ms.
        MainHandler.getInstance().removeCallbacks(bannerRunnable);
        if (delayed) {
            MainHandler.getInstance().postDelayed(bannerRunnable, 45000);
        } else {
            MainHandler.getInstance().post(bannerRunnable);
        }
    }

    // region Activity lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init has to run before addNavigationHeader, because the header is added to the
        // navigationView that init looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        addNavigationHeader();
        showRateDialogIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The state is refreshed before the listener is added, because changes made while the
        // activity was stopped were not delivered to it.
        refreshPlayerState();
        PlayerListenerManager.getInstance().addListener(this);
        setupPlayMode();
        postBanner(false);

        // The first-page animations follow the current play state, because onStop stopped them and
        // no state callback arrived while stopped.
        boolean isPlaying = PlayerController.getInstance().getPlayState().equals("_music_playing_");
        if (isPlaying) {
            animDrawable1.start();
            animDrawable2.start();
            animDrawableB.start();
        } else {
            animDrawable1.stop();
            animDrawable2.stop();
            animDrawableB.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with addListener in onStart, so no callbacks reach the activity while it is
        // stopped. Removing the banner callback drops a post that is still waiting.
        PlayerListenerManager.getInstance().removeListener(this);
        MainHandler.getInstance().removeCallbacks(bannerRunnable);
        animDrawable1.stop();
        animDrawable2.stop();
        animDrawableB.stop();
    }

    @Override
    protected void onDestroy() {
        // Leaving search mode here disposes a search still in flight and releases the result
        // adapter.
        if (menuIcon != null && menuIcon.getTag().equals("search")) {
            exitSearchMode();
        }
        if (navigationView != null) {
            navigationView.removeAllViews();
        }
        super.onDestroy();
    }
    // endregion

    // region UI initialization
    @Override
    protected void init() {
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigation);
        currentProgressText = findViewById(R.id.currentProgress);
        totalLengthText = findViewById(R.id.totalLength);
        seekBar = findViewById(R.id.seekbar);
        titleText = findViewById(R.id.title);
        subtitleText = findViewById(R.id.subtitle);
        playingStateIcon = findViewById(R.id.playingState);
        playStateIcon = findViewById(R.id.playState);
        playModeIcon = findViewById(R.id.playMode);
        blurBackground = findViewById(R.id.blurBackground);
        searchRecycler = findViewById(R.id.searchRecycler);
        loadingLayout = findViewById(R.id.loadingLayout);
        bannerContainer = findViewById(R.id.bannerContainer);
        // The loading overlay stays hidden until performSearch shows it.
        loadingLayout.setVisibility(View.GONE);
        favoriteIcon = findViewById(R.id.faverite);
        viewPager = findViewById(R.id.viewPager);
        pagePoint1 = findViewById(R.id.pagepoint1);
        pagePoint2 = findViewById(R.id.pagepoint2);
        pageViews = new ArrayList<>();

        LayoutInflater inflater = getLayoutInflater();
        // The pages are inflated without a parent. The pager adapter attaches them later in
        // instantiateItem.
        View animView = inflater.inflate(R.layout.music_animate, null);
        animView1 = animView.findViewById(R.id.animate1);
        // The cast requires the layout to give each of these ImageViews an AnimationDrawable; any
        // other drawable type throws ClassCastException.
        animDrawable1 = (AnimationDrawable) animView1.getDrawable();
        animView2 = animView.findViewById(R.id.animate2);
        animDrawable2 = (AnimationDrawable) animView2.getDrawable();
        animViewB = animView.findViewById(R.id.animate_b);
        animDrawableB = (AnimationDrawable) animViewB.getDrawable();

        View picView = inflater.inflate(R.layout.music_pic, null);
        pageCoverImage = picView.findViewById(R.id.pageCover);

        // The order of the pages sets their positions: 0 for the animation and 1 for the cover.
        // onPageSelected relies on this.
        pageViews.add(animView);
        pageViews.add(picView);
        setupPager();

        searchLayout = findViewById(R.id.search_linear);
        menuIcon = findViewById(R.id.menu);
        // Both icons start with the "menu" tag, so the first tap on search enters search mode.
        menuIcon.setTag("menu");
        pageTitle = findViewById(R.id.pageTitle);
        searchEdit = findViewById(R.id.searchText);
        searchIcon = findViewById(R.id.search);
        searchIcon.setTag("menu");

        playStateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMusic == null) {
                    Toast.makeText(MainActivity.this, "Please click one song to play", Toast.LENGTH_SHORT).show();
                }
                PlayerController.getInstance().togglePlay();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag is applied only while playStateIcon is selected, which refreshPlayerState
                // and onStateChanged set only while playing. A drag made while paused is not
                // applied, and the next progress update moves the bar back.
                if (playStateIcon != null && playStateIcon.isSelected()) {
                    // Progress is in the same units as the current and total values from
                    // onProgressChanged, because the bar's max is set to total there.
                    PlayerController.getInstance().seekTo(seekBar.getProgress());
                }
            }
        });
    }

    // Add navigation drawer header
    private void addNavigationHeader() {
        // The parent is passed so the header gets proper layout params. attachToRoot is false
        // because addHeaderView does the attaching.
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_navigation_view, navigationView, false);
        navigationView.addHeaderView(headerView);
        // Uses the same key and default true as onLockScreen, so the toggle opens showing the
        // stored value.
        headerView.findViewById(R.id.lockScreen).setSelected(AppSettings.getBoolean(this, "_key_lock_screen_", true));
    }
    // endregion

    // region Playback mode management
    private void setupPlayMode() {
        // The icon is set from the stored mode, which defaults to cycle. An unknown stored value
        // leaves the icon as it is. Because setOnClickListener replaces the old listener, calling
        // this on each onStart still leaves a single listener.
        String currentMode = AppSettings.getString(this, "_music_mode_", "_music_mode_cycle_");
        if (currentMode.equals("_music_mode_cycle_")) {
            playModeIcon.setImageResource(R.mipmap.ic_cycle);
        } else if (currentMode.equals("_music_mode_single_")) {
            playModeIcon.setImageResource(R.mipmap.ic_single);
        } else if (currentMode.equals("_music_mode_random_")) {
            playModeIcon.setImageResource(R.mipmap.ic_random);
        }

        playModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click reads the stored mode and moves one step, in the order cycle, random,
                // single, cycle. For example, stored "_music_mode_single_" becomes
                // "_music_mode_cycle_". The new mode is saved, shown as an icon and passed to
                // PlayerController.
                String mode = AppSettings.getString(MainActivity.this, "_music_mode_", "_music_mode_cycle_");
                if (mode.equals("_music_mode_cycle_")) {
                    playModeIcon.setImageResource(R.mipmap.ic_random);
                    AppSettings.put(MainActivity.this, "_music_mode_", "_music_mode_random_");
                    PlayerController.getInstance().setPlayMode("_music_mode_random_");
                } else if (mode.equals("_music_mode_single_")) {
                    playModeIcon.setImageResource(R.mipmap.ic_cycle);
                    AppSettings.put(MainActivity.this, "_music_mode_", "_music_mode_cycle_");
                    PlayerController.getInstance().setPlayMode("_music_mode_cycle_");
                } else if (mode.equals("_music_mode_random_")) {
                    playModeIcon.setImageResource(R.mipmap.ic_single);
                    AppSettings.put(MainActivity.this, "_music_mode_", "_music_mode_single_");
                    PlayerController.getInstance().setPlayMode("_music_mode_single_");
                }
            }
        });
    }

    // Refresh player state
    private void refreshPlayerState() {
        // When the controller has no song, currentMusic becomes null, and the favorite icon, title
        // and subtitle keep their previous contents.
        currentMusic = PlayerController.getInstance().getCurrentMusic();
        if (currentMusic != null) {
            boolean isFav = isFavorite(currentMusic);
            if (!isFav) {
                favoriteIcon.setImageResource(R.mipmap.ic_favrite);
            } else {
                favoriteIcon.setImageResource(R.mipmap.ic_favrite_p);
            }
        }
        updateSongInfo();

        boolean isPlaying = PlayerController.getInstance().getPlayState().equals("_music_playing_");
        if (isPlaying) {
            playStateIcon.setSelected(true);
            // This is the small animated state icon, not one of the three page animations; it is
            // switched together with the play button's selected state.
            AnimationDrawable anim = (AnimationDrawable) playingStateIcon.getDrawable();
            anim.start();
        } else {
            playStateIcon.setSelected(false);
            AnimationDrawable anim = (AnimationDrawable) playingStateIcon.getDrawable();
            anim.stop();
        }
    }

    /**
     * Does nothing when currentMusic is null. Otherwise it shows the title and author, loads the
     * cover into the page image with ic_place as placeholder, and loads a blurred copy of the same
     * picture into the background.
     */
    private void updateSongInfo() throws NullPointerException {
        if (currentMusic != null) {
            titleText.setText(currentMusic.title);
            subtitleText.setText(currentMusic.author);
            ImageLoader.loadImage(pageCoverImage.getContext(), pageCoverImage, currentMusic.pic, R.mipmap.ic_place);
            ImageLoader.loadBlur(blurBackground.getContext(), blurBackground, currentMusic.pic);
        }
    }
    // endregion

    // region Player listener callbacks
    @Override
    public void onProgressChanged(int current, int total) {
        // The views are touched only inside the Runnable posted to MainHandler, never directly in
        // the callback.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    // The max is set before the progress because SeekBar.setProgress clamps to the
                    // current max. For example, with total 240000 and current 60000, the bar gets
                    // max 240000 and progress 60000. Setting the progress first under an old max
                    // of 100 would clamp it to 100.
                    seekBar.setMax(total);
                    seekBar.setProgress(current);
                }
                if (totalLengthText != null) {
                    totalLengthText.setText(MusicUtils.formatTime(total));
                }
                if (currentProgressText != null) {
                    currentProgressText.setText(MusicUtils.formatTime(current));
                }
            }
        });
    }

    @Override
    public void onStateChanged(String state) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A NullPointerException from a view or drawable is printed and swallowed, so a
                // late callback cannot crash the posted Runnable.
                try {
                    // Any state other than "_music_playing_" stops all the animations and clears
                    // the play button's selection.
                    boolean isPlaying = state.equals("_music_playing_");
                    if (isPlaying) {
                        animDrawable1.start();
                        animDrawable2.start();
                        animDrawableB.start();
                        if (playStateIcon != null) {
                            playStateIcon.setSelected(true);
                        }
                        AnimationDrawable anim = (AnimationDrawable) playingStateIcon.getDrawable();
                        anim.start();
                    } else {
                        animDrawable1.stop();
                        animDrawable2.stop();
                        animDrawableB.stop();
                        if (playStateIcon != null) {
                            playStateIcon.setSelected(false);
                        }
                        AnimationDrawable anim = (AnimationDrawable) playingStateIcon.getDrawable();
                        anim.stop();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onAudioSessionChanged(int audioSessionId) {
    }

    @Override
    public void onMusicChanged(Music music) {
        // currentMusic is replaced even with null. With a song present, the favorite icon is
        // rechecked against the database before the text and images are updated.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    currentMusic = music;
                    if (currentMusic != null) {
                        boolean isFav = isFavorite(currentMusic);
                        if (!isFav) {
                            favoriteIcon.setImageResource(R.mipmap.ic_favrite);
                        } else {
                            favoriteIcon.setImageResource(R.mipmap.ic_favrite_p);
                        }
                    }
                    updateSongInfo();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // endregion

    // region Search functionality
    private void enterSearchMode() {
        // Both tags become "search" so that onMenu, onBackPressed and onDestroy treat the activity
        // as being in search mode.
        menuIcon.setTag("search");
        menuIcon.setImageResource(R.mipmap.ic_back_white);
        searchIcon.setTag("search");
        searchIcon.setImageResource(R.mipmap.ic_search_white);
        pageTitle.setVisibility(View.GONE);
        searchEdit.setVisibility(View.VISIBLE);
        searchRecycler.setVisibility(View.VISIBLE);
        searchLayout.setBackgroundResource(R.color.A2);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Five IME actions count as submitting a search. The query is lower-cased and
                // trimmed, so "  Rock " searches for "rock".
                boolean handled = (actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEND);
                if (handled) {
                    String query = searchEdit.getText().toString().toLowerCase().trim();
                    if (query.length() == 0) {
                        // An empty query still consumes the action but starts no search.
                        return true;
                    }
                    performSearch(query);
                }
                // Returning false for any other action leaves it to the default editor handling.
                return handled;
            }
        });

        // onSearch enters here only while the tag is "menu", and that tag is set only by init and
        // exitSearchMode, which removes this watcher. So the watcher is attached once per search
        // session.
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * Restores menu mode and clears the search UI. The watcher is removed before setText("");
     * otherwise the watcher would react to the empty text and set searchIcon's tag back to
     * "search", and onSearch could no longer enter search mode.
     */
    private void exitSearchMode() {
        // A search still running is dropped, so its result cannot show after search mode ends.
        if (searchDisposable != null) {
            searchDisposable.dispose();
            searchDisposable = null;
        }
        menuIcon.setTag("menu");
        menuIcon.setImageResource(R.drawable.ic_menu);
        searchIcon.setTag("menu");
        searchIcon.setImageResource(R.drawable.ic_search);
        pageTitle.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.GONE);
        searchRecycler.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        searchRecycler.setAdapter(null);
        searchEdit.removeTextChangedListener(searchWatcher);
        searchEdit.setText("");
        if (musicAdapter != null) {
            musicAdapter.release();
            musicAdapter = null;
        }
    }

    /**
     * Stays in search mode. Clearing the text triggers searchWatcher, which sets the tag to
     * "search" and the search icon. Results already shown stay in the list.
     */
    private void closeSearch() {
        if (searchDisposable != null) {
            if (!searchDisposable.isDisposed()) {
                searchDisposable.dispose();
            }
            searchDisposable = null;
        }
        searchLayout.setBackgroundResource(R.color.B0);
        showLoading(false);
        searchEdit.setText("");
    }

    /**
     * Does nothing before init, when loadingLayout is still null.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null) {
            int visibility = show ? View.VISIBLE : View.GONE;
            loadingLayout.setVisibility(visibility);
        }
    }

    // Search text watcher
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            if (text == null) {
                searchIcon.setTag("search");
                searchIcon.setImageResource(R.mipmap.ic_search_white);
                return;
            }
            if (text.length() == 0) {
                searchIcon.setTag("search");
                searchIcon.setImageResource(R.mipmap.ic_search_white);
                searchIcon.setTag("search");
                searchIcon.setImageResource(R.mipmap.ic_search_white);
                return;
            }
            searchIcon.setTag("search_close");
            searchIcon.setImageResource(R.mipmap.ic_cancel_white);
        }
    };

    /**
     * MusicLoader.search runs on the io scheduler, and the result is delivered on the Android main
     * thread.
     */
    private void performSearch(final String keyword) {
        // The overlay is hidden again when the search ends; one that fails shows no results.
        showLoading(true);
        searchDisposable = Observable.just(keyword)
                .map(new io.reactivex.functions.Function<String, ArrayList<Music>>() {
                    @Override
                    public ArrayList<Music> apply(String query) throws Exception {
                        // Runs off the main thread, so the loader may do slow storage or database
                        // work here.
                        return MusicLoader.search(App.getInstance(), query);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<Music>>() {
                    @Override
                    public void accept(ArrayList<Music> results) throws Exception {
                        try {
                            showLoading(false);
                            showSearchResults(results);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showLoading(false);
                        showSearchResults(new ArrayList<Music>());
                    }
                });
    }

    /**
     * Reached on both success and error; an error passes an empty list, which clears the shown
     * rows.
     */
    private void showSearchResults(final ArrayList<Music> results) {
        if (searchRecycler != null) {
            searchRecycler.setVisibility(View.VISIBLE);
        }
        // The adapter, click listener and layout manager are created once, on the first result
        // set. Later searches only replace the items; the listener acts on searchResults.
        searchResults = results;
        if (musicAdapter == null) {
            musicAdapter = new SearchAdapter(results);
            musicAdapter.setOnItemClickListener(new OnItemViewClickListener<Music>() {
                @Override
                public void onItemClick(Music music, int position) {
                    // The whole current result list becomes the playlist, and playback starts at
                    // the tapped row's index.
                    PlayerController.getInstance().setPlaylist(searchResults);
                    PlayerController.getInstance().playAt(position);
                }

                @Override
                public void onItemViewClick(final Music music, final int position, View view) {
                    new MusicMenu().setContext(view.getContext()).setListener(new MusicMenu.MusicMenuListener() {
                        @Override
                        public void onPlay() {
                            PlayerController.getInstance().setPlaylist(searchResults);
                            PlayerController.getInstance().playAt(position);
                        }

                        @Override
                        public void onPlayNext() {
                            // Play-next and add-to-queue pass only this song and leave the current
                            // playlist in place.
                            PlayerController.getInstance().playNext(music);
                        }

                        @Override
                        public void onAddToQueue() {
                            PlayerController.getInstance().addToQueue(music);
                        }

                        @Override
                        public void onAddToPlaylist() {
                            // Choosing a list adds the song to it by id. Cancelling opens
                            // InputDialog to create a new list instead.
                            new SongListSelectDialog(MainActivity.this).setCallback(new ResultCallback<Songlist>() {
                                @Override
                                public void onConfirm(Songlist songlist) {
                                    DatabaseManager.getInstance().addToMenu(App.getInstance(), songlist.id, music);
                                    EventBus.getInstance().notifyChanged();
                                }

                                @Override
                                public void onCancel() {
                                    new InputDialog(MainActivity.this).setCallback(new ResultCallback<String>() {
                                        @Override
                                        public void onConfirm(String input) {
                                            // A null or empty name shows playlist_not_null and
                                            // creates nothing. A name of only spaces passes. The
                                            // new playlist gets an id from MusicUtils.generateId() and
                                            // the song is not added to it.
                                            if (input == null) {
                                                MainActivity.this.showToast(R.string.playlist_not_null);
                                                return;
                                            }
                                            if (input.length() == 0) {
                                                MainActivity.this.showToast(R.string.playlist_not_null);
                                                return;
                                            }
                                            DatabaseManager.getInstance().insertSonglist(App.getInstance(), MusicUtils.generateId(), input);
                                            EventBus.getInstance().notifyChanged();
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    }).show();
                                }
                            }).show();
                        }

                        @Override
                        public void onShare() {
                            MusicUtils.share(App.getInstance(), music);
                        }

                        @Override
                        public void onDelete() {
                            try {
                                // The file is deleted first; if it is still there, nothing else
                                // happens. Otherwise the row is dropped from the list and the
                                // adapter, and the path is handed to MediaScanner. Any exception
                                // is printed and the remaining steps are skipped.
                                File file = new File(music.url);
                                file.delete();
                                if (file.exists()) {
                                    return;
                                }
                                // List.remove(Object) removes the first element equal to this
                                // Music. The adapter is then told the row at the tapped position
                                // is gone.
                                searchResults.remove(music);
                                musicAdapter.notifyItemRemoved(position);
                                MediaScanner.getInstance().scan(App.getInstance(), new String[]{music.url}, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).show(view);
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            searchRecycler.setLayoutManager(layoutManager);
            searchRecycler.setAdapter(musicAdapter);
        } else {
            musicAdapter.setItems(results);
        }
    }
    // endregion

    // region ViewPager setup
    private void setupPager() {
        // The page views themselves serve as the page keys, so isViewFromObject compares by
        // identity and destroyItem removes the same instance that instantiateItem added.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(adapter);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 highlights the first dot, and any other position highlights the
                // second; this matches the two pages in pageViews.
                if (position == 0) {
                    pagePoint1.setImageResource(R.mipmap.pagepoint_p);
                    pagePoint2.setImageResource(R.mipmap.pagepoint_nomal);
                } else {
                    pagePoint2.setImageResource(R.mipmap.pagepoint_p);
                    pagePoint1.setImageResource(R.mipmap.pagepoint_nomal);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }
    // endregion

    // region Playlist operations
    public void showAddToPlaylist() {
        // Adds currentMusic to the chosen list. onAddList calls this only with a song set.
        // Cancelling the chooser opens InputDialog to create a new list.
        new SongListSelectDialog(this).setCallback(new ResultCallback<Songlist>() {
            @Override
            public void onConfirm(Songlist songlist) {
                DatabaseManager.getInstance().addToMenu(App.getInstance(), songlist.id, currentMusic);
                Log.e("ssssss", songlist.id);
                EventBus.getInstance().notifyChanged();
            }

            @Override
            public void onCancel() {
                new InputDialog(MainActivity.this).setCallback(new ResultCallback<String>() {
                    @Override
                    public void onConfirm(String playlistName) {
                        if (playlistName == null) {
                            MainActivity.this.showToast(R.string.playlist_not_null);
                            return;
                        }
                        if (playlistName.length() == 0) {
                            MainActivity.this.showToast(R.string.playlist_not_null);
                            return;
                        }
                        // Only the new empty playlist is created; the current song is not added to
                        // it.
                        DatabaseManager.getInstance().insertSonglist(App.getInstance(), MusicUtils.generateId(), playlistName);
                        EventBus.getInstance().notifyChanged();
                        EventBus.getInstance().notifyChanged();
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
        }).show();
    }

    /**
     * Loads the whole favorites list from the database on each call and compares ids with equals.
     * For example, with stored ids [a, b] and music.id b, the loop returns true at i = 1. An empty
     * list gives false.
     */
    private boolean isFavorite(Music music) {
        List<Music> favorites = DatabaseManager.getInstance().getMenuSongs(this, "0x0x0x0x0x0x0x0x");
        if (favorites.size() > 0) {
            for (int i = 0; i < favorites.size(); i++) {
                Music fav = favorites.get(i);
                if (fav.id.equals(music.id)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    // endregion
}
