/*
 * Base for screens that list songs: subclasses load songs and pass them to showMusics, which
 * builds one adapter and reuses it afterward. Tapping a row replaces the player's playlist with
 * the shown list and plays that position. The row's menu view opens a MusicMenu whose actions
 * play, queue, share or delete the song, or add it to a song list. Song-list changes go to
 * DatabaseManager and are announced through EventBus.notifyChanged. Subclasses must set
 * recyclerView before the first showMusics call; loadingView may stay null.
 */
package com.miratia.music.player.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.miratia.music.player.R;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.MusicAdapter;
import com.miratia.music.player.adapter.OnItemViewClickListener;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.dialog.InputDialog;
import com.miratia.music.player.dialog.ResultCallback;
import com.miratia.music.player.dialog.SongListSelectDialog;
import com.miratia.music.player.util.event.EventBus;
import com.miratia.music.player.util.menu.MusicMenu;
import com.miratia.music.player.util.media.MediaScanner;
import com.miratia.music.player.util.MusicUtils;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.player.PlayerController;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseContentsActivity extends BaseActivity {
    protected RecyclerView recyclerView;
    protected FrameLayout loadingView;
    protected abstract void loadMusics(String title);

    /**
     * Null until the first showMusics call builds a MusicAdapter.
     */
    protected AbstractListAdapter adapter = null;

    /**
     * The list of the latest showMusics call, the one the click handlers act on.
     */
    private ArrayList<Music> musicList = null;

    protected Disposable disposable = null;

    @Override
    protected void onDestroy() {
        // Disposing before the superclass teardown keeps a pending load from delivering songs to a
        // destroyed screen.
        cancelDisposable();
        super.onDestroy();
    }

    protected void setLoadingVisible(boolean visible) {
        // Without a loading view set, the call does nothing.
        if (loadingView != null)
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void cancelDisposable() {
        if (disposable != null) {
            // An already disposed subscription is left as it is; a live one is disposed and the
            // field cleared, so a later call does nothing.
            if (!disposable.isDisposed()) {
                disposable.dispose();
                disposable = null;
            }
        }
    }

    protected abstract void loadData();

    /**
     * The first call builds the adapter, its listener and the layout manager. Later calls only
     * hand the new list to setItems. The click handlers below act on the list of the latest call.
     */
    protected void showMusics(ArrayList<Music> musics) {
        musicList = musics;
        if (adapter == null) {
            adapter = new MusicAdapter(musics);
            adapter.setOnItemClickListener(new OnItemViewClickListener<Music>() {
                @Override
                public void onItemClick(Music data, int position) {
                    // setPlaylist gets the whole shown list and position indexes into it; for
                    // example, tapping the third row plays index 2 of that list.
                    PlayerController.getInstance().setPlaylist(musicList);
                    PlayerController.getInstance().playAt(position);
                }

                @Override
                public void onItemViewClick(final Music data, final int position, View v) {
                    // A new menu is built for each click, bound to the tapped row's song and
                    // position, and anchored to the clicked view.
                    new MusicMenu().setContext(v.getContext()).setListener(new MusicMenu.MusicMenuListener() {
                        @Override
                        public void onPlay() {
                            PlayerController.getInstance().setPlaylist(musicList);
                            PlayerController.getInstance().playAt(position);
                        }

                        @Override
                        public void onPlayNext() {
                            // Unlike onPlay, these pass only the tapped song and do not call
                            // setPlaylist.
                            PlayerController.getInstance().playNext(data);
                        }

                        @Override
                        public void onAddToQueue() {
                            PlayerController.getInstance().addToQueue(data);
                        }

                        @Override
                        public void onAddToPlaylist() {
                            // Picking a song list adds the song to it by id; cancelling the picker
                            // opens a name prompt that creates a new song list instead.
                            new SongListSelectDialog(BaseContentsActivity.this).setCallback(new ResultCallback<Songlist>() {
                                @Override
                                public void onConfirm(Songlist menu) {
                                    DatabaseManager.getInstance().addToMenu(App.getInstance(), menu.id, data);
                                    EventBus.getInstance().notifyChanged();
                                }

                                @Override
                                public void onCancel() {
                                    new InputDialog(BaseContentsActivity.this).setCallback(new ResultCallback<String>() {
                                        @Override
                                        public void onConfirm(String result) {
                                            // Null and empty names are both refused with the same
                                            // toast; a name of only spaces has a length above zero
                                            // and is accepted.
                                            if (result == null) {
                                                showToast(R.string.playlist_not_null);
                                                return;
                                            }
                                            if (result.length() == 0) {
                                                showToast(R.string.playlist_not_null);
                                                return;
                                            }
                                            // Creates the list under a fresh id from
                                            // MusicUtils.generateId; the tapped song is not added
                                            // to it here.
                                            DatabaseManager.getInstance().insertSonglist(App.getInstance(), MusicUtils.generateId(), result);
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
                            MusicUtils.share(App.getInstance(), data);
                        }

                        @Override
                        public void onDelete() {
                            // An entry whose file remains after delete stays in the list.
                            // Otherwise it leaves the list and the path is rescanned. Any
                            // exception is only printed.
                            try {
                                File file = new File(data.url);
                                file.delete();
                                if (file.exists()) {
                                    return;
                                }
                                // remove matches by equals, which Music does not override, so only
                                // the very object shown in the list is removed.
                                musicList.remove(data);
                                // Notifies only the removed row, so the others animate into place
                                // instead of the whole list being rebound.
                                adapter.notifyItemRemoved(position);
                                MediaScanner.getInstance().scan(App.getInstance(), new String[]{data.url}, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).show(v);
                }
            });
            // Only the first call reaches here, so the layout manager and adapter are attached to
            // recyclerView once.
            RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(musics);
        }
    }

}
