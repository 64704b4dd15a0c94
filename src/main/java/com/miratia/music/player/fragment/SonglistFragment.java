/*
 * Lists the user's saved playlists from DatabaseManager, creates new ones from the float button,
 * and offers rename and delete in each row's menu. The fragment registers with EventBus for as
 * long as its view exists, and its listener method reload drops any running load before starting a
 * new one. The adapter is built on the first result and reused afterwards. Create, rename and
 * delete write to the database first and then patch the adapter in place rather than reloading.
 */
package com.miratia.music.player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.R;
import com.miratia.music.player.SonglistContentsActivity;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.LocalSongAdapter;
import com.miratia.music.player.adapter.OnItemViewClickListener;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.dialog.InputDialog;
import com.miratia.music.player.dialog.ResultCallback;
import com.miratia.music.player.util.MusicUtils;
import com.miratia.music.player.util.event.EventBus;
import com.miratia.music.player.util.menu.PlaylistMenuDialog;
import com.miratia.music.player.playlist.DatabaseManager;

import io.reactivex.Observable;

import java.util.ArrayList;

public final class SonglistFragment extends BaseListFragment implements EventBus.PlaylistChangeListener {

    /**
     * Always a LocalSongAdapter when set, since showSonglists is the only place that assigns it;
     * the cast in the create handler depends on that.
     */
    private AbstractListAdapter adapter = null;
    /**
     * The list the delete handler removes from; replaced on every showSonglists call.
     */
    private ArrayList<Songlist> songlists = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The float button is reused as a create control with its own icon.
        this.floatButton.setImageResource(R.mipmap.ic_create);
        this.loadData();

        this.floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new InputDialog(getContext())
                        .setCallback(new ResultCallback<String>() {
                            @Override
                            public void onConfirm(String result) {
                                // Null and empty names are refused with a toast; any other text is
                                // accepted as the title.
                                if ( result == null )
                                    showToast(R.string.playlist_not_null);
                                else if ( result.length() == 0 )
                                    showToast(R.string.playlist_not_null);
                                else {
                                    // The same generated id goes into the database row and into
                                    // the Songlist added to the adapter, so later rename and
                                    // delete calls through that item reach the stored row.
                                    String id = MusicUtils.generateId();
                                    DatabaseManager.getInstance().insertSonglist(App.getInstance(), id, result);

                                    Songlist songlist = new Songlist();
                                    songlist.id = id;
                                    songlist.title = result;
                                    // If no adapter exists yet, only the database row is written
                                    // here.
                                    if ( adapter != null )
                                        ((LocalSongAdapter)adapter).addItem(songlist);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        })
                        .show();
            }
        });
        // Registration is tied to the view: it is undone at the start of onDestroyView.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistering comes first, before the adapter is released and the base class disposes
        // the running load.
        EventBus.getInstance().unregister(this);

        if ( this.recyclerView != null )
            this.recyclerView.setAdapter(null);

        if ( this.adapter != null )
            this.adapter.release();

        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    void loadData() {
        // The playlists are read from DatabaseManager on an io thread and delivered to
        // showSonglists on the main thread.
        this.disposable = Observable.just("songlist")
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((String) o);
                    }

                    public ArrayList<Songlist> load(String data) throws Exception {
                        return DatabaseManager.getInstance().getSonglists(App.getInstance());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoaded((ArrayList<Songlist>) o);
                    }

                    public void onLoaded(ArrayList<Songlist> songlists) throws Exception {
                        try {
                            // The overlay is hidden before showSonglists, so the
                            // NullPointerException caught below still leaves it hidden.
                            SonglistFragment.this.setLoading(false);
                            SonglistFragment.this.showSonglists(songlists);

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
                    }
                });
    }

    private void showSonglists(final ArrayList<Songlist> songlists) throws NullPointerException {
        // Stored before the adapter branch, so the menu callbacks see lists from later loads.
        this.songlists = songlists;
        if ( this.adapter == null ) {
            // Rename edits the tapped Songlist object itself, while delete works on the songlists
            // field, not on this first list.
            this.adapter = new LocalSongAdapter(songlists);
            this.adapter.setOnItemClickListener(new OnItemViewClickListener<Songlist>() {

                @Override
                public void onItemClick(Songlist songlist, int position) {
                    Intent intent = new Intent(SonglistFragment.this.getContext(), SonglistContentsActivity.class);
                    intent.putExtra("id", songlist.id);
                    intent.putExtra("title", songlist.title);
                    // The playlist's id and title go to SonglistContentsActivity as the "id" and
                    // "title" extras.
                    startActivity(intent);
                }

                @Override
                public void onItemViewClick(final Songlist songlist, final int position, View view) {
                    // The row's menu uses the tapped view's context and is anchored to that view.
                    new PlaylistMenuDialog()
                            .setContext(view.getContext())
                            .setListener(new PlaylistMenuDialog.PlaylistMenuListener() {
                                @Override
                                public void rename() {
                                    new InputDialog(getContext())
                                            .setCallback(new ResultCallback<String>() {
                                                @Override
                                                public void onConfirm(String result) {
                                                    if ( result == null )
                                                        showToast(R.string.playlist_not_null);
                                                    else if ( result.length() == 0 )
                                                        showToast(R.string.playlist_not_null);
                                                    else {
                                                        // The title is written to the database, then copied
                                                        // into the shown Songlist, and notifyItemChanged
                                                        // rebinds just that row at the position captured
                                                        // when the menu opened.
                                                        DatabaseManager.getInstance().updateSonglistTitle(App.getInstance(), songlist.id, result);
                                                        songlist.title = result;
                                                        adapter.notifyItemChanged(position);
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            })
                                            .show();
                                }

                                @Override
                                public void delete() {
                                    try {
                                        // The playlist is removed from the database, then from the
                                        // list shown now and the adapter. position is the one
                                        // captured when the menu opened.
                                        DatabaseManager.getInstance().deleteSonglist(App.getInstance(), songlist.id);
                                        SonglistFragment.this.songlists.remove(songlist);
                                        adapter.notifyItemRemoved(position);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show(view);
                }
            });
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);

        }
        else {
            // Later loads only swap the items.
            this.adapter.setItems(songlists);
        }
    }

    @Override
    public void reload() {
        // A load still running is dropped first: onDestroyView disposes only the one kept in the
        // field.
        this.releaseDisposable();
        // reload does not call setLoading(true), so a reload replaces the rows without showing the
        // loading overlay.
        this.loadData();
    }
}
