/*
 * Lists every local track, plays a tapped track within the full list, and turns the float button
 * into a shuffle control for the whole list. MusicLoader runs on an io thread, and showMusic
 * receives its result on the main thread, or an empty list when the load fails. showMusic stores
 * each list in musicList, which is what the float button reads. Each row's menu offers play, play
 * next, add to queue, add to a playlist, share and delete. Playback goes through the
 * PlayerController singleton, and playlist edits go through DatabaseManager followed by an
 * EventBus change notice.
 */
package com.miratia.music.player.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.dialog.InputDialog;
import com.miratia.music.player.dialog.ResultCallback;
import com.miratia.music.player.dialog.SongListSelectDialog;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.MusicAdapter;
import com.miratia.music.player.adapter.OnItemViewClickListener;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.MusicLoader;
import com.miratia.music.player.util.MusicUtils;
import com.miratia.music.player.util.menu.MusicMenu;
import com.miratia.music.player.util.media.MediaScanner;
import com.miratia.music.player.util.event.EventBus;
import com.miratia.music.player.playlist.DatabaseManager;
import com.miratia.music.player.player.PlayerController;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public final class AllMusicFragment extends BaseListFragment {

    /**
     * Built on the first showMusic call and cleared in onDestroyView; the row handlers are
     * attached only when it is built.
     */
    private AbstractListAdapter adapter = null;
    /**
     * Latest list handed to showMusic; it stays null until the first load finishes, so the float
     * button does nothing before then.
     */
    private ArrayList<Music> musicList = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shared float button gets a shuffle icon here instead of being hidden.
        this.floatButton.setImageResource(R.mipmap.ic_random_float);
        this.loadData();

        this.floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both guards are needed: musicList is null before any load, and with zero
                    // tracks Random.nextInt would be called with a bound of 0, which throws.
                    if ( musicList == null )
                        return;
                    else if ( musicList.size() <= 0 )
                        return;

                    // Random mode is saved under "_music_mode_" and also set on the live
                    // controller, so the stored setting and the player agree. The whole list then
                    // becomes the playlist and a random index is played; for 42 tracks,
                    // nextInt(42) picks 0 to 41.
                    AppSettings.put(getContext(), "_music_mode_", "_music_mode_random_");
                    PlayerController.getInstance().setPlayMode("_music_mode_random_");
                    PlayerController.getInstance().setPlaylist(musicList);
                    PlayerController.getInstance().playAt(new Random().nextInt(musicList.size()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached from the RecyclerView, then released, and the field is cleared
        // so the next view builds a new adapter.
        if ( this.recyclerView != null )
            this.recyclerView.setAdapter(null);

        if ( this.adapter != null )
            this.adapter.release();

        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    void loadData() {
        // Only the MusicLoader query runs on the io thread; both consumers run on the main thread.
        this.disposable = Observable.just("local_all")
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((String) o);
                    }

                    public ArrayList<Music> load(String data) throws Exception {
                        return MusicLoader.getMusics(App.getInstance());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoaded((ArrayList<Music>) o);
                    }

                    public void onLoaded(ArrayList<Music> musics) throws Exception {
                        try {
                            // The overlay is hidden first, so a NullPointerException from
                            // showMusic, caught below, still leaves it hidden.
                            AllMusicFragment.this.setLoading(false);
                            AllMusicFragment.this.showMusic(musics);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        // A failed load goes through showMusic as an empty list, which also sets
                        // musicList to empty and keeps the float button inert.
                        AllMusicFragment.this.setLoading(false);
                        AllMusicFragment.this.showMusic(new ArrayList<Music>());
                    }
                });
    }

    private void showMusic(final ArrayList<Music> musics) throws NullPointerException {
        // Stored before the adapter branch, so the float button uses the newest list even when the
        // adapter is only updated.
        this.musicList = musics;
        if ( this.adapter == null ) {
            // The click handlers below capture the musics argument of the call that built the
            // adapter.
            this.adapter = new MusicAdapter(musics);
            this.adapter.setOnItemClickListener(new OnItemViewClickListener<Music>() {

                @Override
                public void onItemClick(Music music, int position) {
                    // A tap makes that captured list the player's playlist and starts playback at
                    // the tapped index.
                    PlayerController.getInstance().setPlaylist(musics);
                    PlayerController.getInstance().playAt(position);
                }

                @Override
                public void onItemViewClick(final Music music, final int position, View view) {
                    // The menu takes its context from the tapped row's view and is shown anchored
                    // to that view.
                    new MusicMenu()
                            .setContext(view.getContext())
                            .setListener(new MusicMenu.MusicMenuListener() {
                                @Override
                                public void onPlay() {
                                    PlayerController.getInstance().setPlaylist(musics);
                                    PlayerController.getInstance().playAt(position);
                                }


                                @Override
                                public void onPlayNext() {
                                    // Only this track is handed to the controller; unlike onPlay,
                                    // this code does not call setPlaylist.
                                    PlayerController.getInstance().playNext(music);
                                }

                                @Override
                                public void onAddToQueue() {
                                    PlayerController.getInstance().addToQueue(music);
                                }

                                @Override
                                public void onAddToPlaylist() {
                                    // Choosing a playlist adds the track to it; cancelling the
                                    // picker opens an input dialog for creating a new playlist
                                    // instead.
                                    new SongListSelectDialog(AllMusicFragment.this.getContext())
                                            .setCallback(new ResultCallback<Songlist>() {
                                                @Override
                                                public void onConfirm(Songlist playlist) {
                                                    // After the database write, notifyChanged reports a
                                                    // playlist change through EventBus; SonglistFragment
                                                    // registers for such notices and reloads in reload.
                                                    DatabaseManager.getInstance().addToMenu(App.getInstance(), playlist.id, music);
                                                    EventBus.getInstance().notifyChanged();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    new InputDialog(AllMusicFragment.this.getContext())
                                                            .setCallback(new ResultCallback<String>() {
                                                                @Override
                                                                public void onConfirm(String result) {
                                                                    // Null and empty names get the same toast; any
                                                                    // non-empty string, spaces included, is accepted.
                                                                    if ( result == null )
                                                                        showToast(R.string.playlist_not_null);
                                                                    else if ( result.length() == 0 )
                                                                        showToast(R.string.playlist_not_null);
                                                                    else {
                                                                        // The new playlist gets its id from
                                                                        // MusicUtils.generateId and the typed text as its
                                                                        // title.
                                                                        DatabaseManager.getInstance().insertSonglist(App.getInstance(), MusicUtils.generateId(), result);
                                                                        EventBus.getInstance().notifyChanged();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancel() {

                                                                }
                                                            })
                                                            .show();
                                                }
                                            })
                                            .show();
                                }

                                @Override
                                public void onShare() {
                                    MusicUtils.share(App.getInstance(), music);
                                }

                                @Override
                                public void onDelete() {
                                    try {
                                        // The file is deleted first. Its row then leaves the
                                        // captured list and the adapter at the position captured
                                        // when the menu opened. Last, the path is passed to
                                        // MediaScanner.
                                        File file = new File(music.url);
                                        file.delete();
                                        // A file that is still there keeps its row.
                                        if ( file.exists() )
                                            return;
                                        musics.remove(music);
                                        // notifyItemRemoved updates just that row instead of
                                        // rebinding the whole list.
                                        adapter.notifyItemRemoved(position);
                                        MediaScanner.getInstance().scan(App.getInstance(), new String[] { music.url }, null, null);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show(view);
                }
            });
            // First result only: the layout manager and adapter are attached once per view.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);

        }
        else {
            // Later loads hand the new list to the existing adapter.
            this.adapter.setItems(musics);
        }
    }
}
