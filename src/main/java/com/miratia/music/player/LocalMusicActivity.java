/*
 * Shows the local music library as five swipeable pages with clickable titles and a mini player
 * bar underneath. On creation it builds the views, asks DatabaseManager to insert a default
 * songlist, and starts the player service. Between onStart and onStop the activity is registered
 * with PlayerListenerManager. onStart first reads the current track and play state from
 * PlayerController, and later listener callbacks are posted through MainHandler to update the
 * cover, title and play button. The play button, the next button and the bar call PlayerController
 * or go back to MainActivity.
 */
package com.miratia.music.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.music.player.base.App;
import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.ImageLoader;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.fragment.AllMusicFragment;
import com.miratia.music.player.fragment.AlbumListFragment;
import com.miratia.music.player.fragment.ArtistListFragment;
import com.miratia.music.player.fragment.BaseListFragment;
import com.miratia.music.player.fragment.FolderListFragment;
import com.miratia.music.player.fragment.SonglistFragment;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.player.e_player.ERemotePlayerService;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.PlayerListenerManager;
import com.miratia.music.player.view.Indicator;

public class LocalMusicActivity extends BaseActivity implements PlayerListenerManager.PlayerListener {
    private ViewPager viewPager;
    private Indicator indicator;
    /**
     * Title view ids in page order, so that index i selects page i; this array, titleViews and the
     * adapter's five cases must keep the same length and order.
     */
    private int[] titleIds = new int[]{R.id.title_1, R.id.title_2, R.id.title_3, R.id.title_4, R.id.title_5};
    private TextView[] titleViews = new TextView[5];
    private BaseListFragment songsFragment;
    private BaseListFragment artistFragment;
    private BaseListFragment albumFragment;
    private BaseListFragment folderFragment;
    private BaseListFragment playlistFragment;
    private ImageView coverView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView playStateView;
    /**
     * Track shown in the bar. refreshPlayState and onMusicChanged set it, and refreshMusicInfo
     * reads it.
     */
    private Music currentMusic;

    /**
     * Goes back by starting MainActivity and finishing this activity, not by popping the back
     * stack.
     */
    @Override
    public void onButtonBack(View view) {
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_local_music);
        this.init();
        // Runs on every creation with the same fixed id and the localized default name; what
        // happens when that id already exists is up to DatabaseManager.insertSonglist.
        DatabaseManager.getInstance().insertSonglist(App.getInstance(), "0x0x0x0x0x0x0x0x", this.getString(R.string.default_songlist));
        // A started service keeps running without being bound to this activity.
        this.startService(new Intent(this, ERemotePlayerService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing before registering makes the bar show the state at start; listener events
        // then keep it current.
        this.refreshPlayState();
        PlayerListenerManager.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addListener in onStart, so a stopped activity gets no callbacks and the
        // manager stops referring to it.
        PlayerListenerManager.getInstance().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Resets the indicator and detaches the pager's adapter before the activity is torn down.
        if (this.indicator != null) {
            this.indicator.reset();
        }

        if (this.viewPager != null) {
            this.viewPager.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    protected void init() {
        this.viewPager = this.findViewById(R.id.viewPager);
        this.indicator = this.findViewById(R.id.indicator);

        for (int i = 0; i < this.titleIds.length; ++i) {
            this.titleViews[i] = this.findViewById(this.titleIds[i]);
            // Copy of the loop index captured by the click listener, so each title opens its own
            // page.
            final int position = i;
            this.titleViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalMusicActivity.this.viewPager.setCurrentItem(position);
                }
            });
        }

        // With five pages the current one is never more than four away from any other, so a limit
        // of 5 keeps every page's fragment alive while swiping.
        this.viewPager.setOffscreenPageLimit(5);
        this.viewPager.setAdapter(new MusicPagerAdapter(LocalMusicActivity.this.getSupportFragmentManager()));
        this.indicator.setViewPager(this.viewPager);
        // highlight the title of the selected page
        this.indicator.setListener(new Indicator.PageListener() {
            @Override
            public void onPageSelected(int position) {
                // Exactly one title ends up selected: the one whose index equals the new position.
                for (int index = 0; index < titleViews.length; ++index) {
                    if (index == position) {
                        titleViews[index].setSelected(true);
                    } else {
                        titleViews[index].setSelected(false);
                    }
                }

            }
        });
        this.coverView = this.findViewById(R.id.cover);
        this.titleView = this.findViewById(R.id.title);
        this.subtitleView = this.findViewById(R.id.subtitle);
        this.playStateView = this.findViewById(R.id.playState);
        this.playStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerController.getInstance().togglePlay();
            }
        });
    }

    /**
     * Tapping the player bar opens MainActivity and finishes this one.
     */
    public void onPlayerBar(View view) {
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    public void onPlayNext(View view) {
        PlayerController.getInstance().playNext();
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    public void onProgressChanged(int progress, int total) {
    }

    /**
     * The view update is posted to MainHandler. The state "_music_playing_" selects the play view,
     * and any other state clears it.
     */
    @Override
    public void onStateChanged(final String state) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state.equals("_music_playing_")) {
                        if (LocalMusicActivity.this.playStateView != null) {
                            LocalMusicActivity.this.playStateView.setSelected(true);
                        }
                    } else if (LocalMusicActivity.this.playStateView != null) {
                        LocalMusicActivity.this.playStateView.setSelected(false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onMusicChanged(final Music music) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is set before the refresh so refreshMusicInfo reads the new track;
                    // a null music leaves the bar showing the previous track, because
                    // refreshMusicInfo skips null.
                    LocalMusicActivity.this.currentMusic = music;
                    LocalMusicActivity.this.refreshMusicInfo();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onAudioSessionChanged(int audioSessionId) {
    }

    /**
     * Reads the state directly from PlayerController instead of waiting for a callback; called
     * from onStart.
     */
    private void refreshPlayState() {
        this.currentMusic = PlayerController.getInstance().getCurrentMusic();
        this.refreshMusicInfo();
        if (PlayerController.getInstance().getPlayState().equals("_music_playing_")) {
            this.playStateView.setSelected(true);
        } else {
            this.playStateView.setSelected(false);
        }

    }

    /**
     * Does nothing when no track is set; otherwise it fills in title and author and loads the
     * cover, passing R.mipmap.ic_place to ImageLoader as the placeholder.
     */
    private void refreshMusicInfo() throws NullPointerException {
        if (this.currentMusic != null) {
            this.titleView.setText(this.currentMusic.title);
            this.subtitleView.setText(this.currentMusic.author);
            ImageLoader.loadImage(this.coverView.getContext(), this.coverView, this.currentMusic.pic, R.mipmap.ic_place);
        }

    }

    /**
     * Maps page positions 0 to 4 to the five list fragments. Each is created on first request and
     * cached in the activity's field, so later calls for the same position return the same
     * instance.
     */
    class MusicPagerAdapter extends FragmentPagerAdapter {
        public MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    LocalMusicActivity.this.songsFragment = LocalMusicActivity.this.songsFragment == null ? new AllMusicFragment() : LocalMusicActivity.this.songsFragment;
                    return LocalMusicActivity.this.songsFragment;
                case 1:
                    LocalMusicActivity.this.artistFragment = LocalMusicActivity.this.artistFragment == null ? new ArtistListFragment() : LocalMusicActivity.this.artistFragment;
                    return LocalMusicActivity.this.artistFragment;
                case 2:
                    LocalMusicActivity.this.albumFragment = LocalMusicActivity.this.albumFragment == null ? new AlbumListFragment() : LocalMusicActivity.this.albumFragment;
                    return LocalMusicActivity.this.albumFragment;
                case 3:
                    LocalMusicActivity.this.folderFragment = LocalMusicActivity.this.folderFragment == null ? new FolderListFragment() : LocalMusicActivity.this.folderFragment;
                    return LocalMusicActivity.this.folderFragment;
                case 4:
                    LocalMusicActivity.this.playlistFragment = LocalMusicActivity.this.playlistFragment == null ? new SonglistFragment() : LocalMusicActivity.this.playlistFragment;
                    return LocalMusicActivity.this.playlistFragment;
                // The pager never asks for positions outside 0 to 4, because getCount limits it to
                // five.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the length of titleIds and the cases in getItem.
            return 5;
        }
    }
}
