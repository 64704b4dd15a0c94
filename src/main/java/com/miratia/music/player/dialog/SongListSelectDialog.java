/*
 * Lets the user pick one of the saved song lists, loaded from DatabaseManager on a background
 * thread, and reports the choice through the inherited callback. The query runs on the io
 * scheduler and its result arrives on the main thread, where showSonglists builds the adapter.
 * songlistsDisposable links that load to dismiss, which cancels it and releases the adapter.
 * Picking a list calls onConfirm with it, while the create row calls onCancel; both then close the
 * dialog.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.R;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.OnItemClickListener;
import com.miratia.music.player.adapter.SongListAdapter;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.playlist.DatabaseManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class SongListSelectDialog extends BaseDialog {
    public SongListSelectDialog(@NonNull Context context) {
        super(context);
    }

    private RecyclerView songListView;
    /**
     * Handle of the pending or finished load; it is set in loadSonglists and disposed and cleared
     * in dismiss.
     */
    private Disposable songlistsDisposable = null;
    private AbstractListAdapter songListAdapter = null;

    @Override
    int getLayoutId() {
        return R.layout.songlist_select_dialog;
    }

    @Override
    void initViews() {
        songListView = findViewById(R.id.recyclerView);
        findViewById(R.id.layoutCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
            }
        });
        loadSonglists();
    }

    @Override
    public void dismiss() {
        // Disposing a pending load stops its result from reaching showSonglists after the dialog has
        // been dismissed.
        if (songlistsDisposable != null) {
            if (!songlistsDisposable.isDisposed()) {
                songlistsDisposable.dispose();
            }
            // Cleared so that a second dismiss skips the disposal.
            songlistsDisposable = null;
        }

        if (songListView != null) {
            songListView.setAdapter(null);
        }

        if (songListAdapter != null) {
            songListAdapter.release();
        }

        songListAdapter = null;

        super.dismiss();
    }

    private void loadSonglists() {
        // Observable.just emits a single fixed string only to start the chain, and map ignores its
        // value. map swaps it for the database result, so the query runs on the thread chosen by
        // subscribeOn.
        songlistsDisposable = Observable.just("songlist").map(new Function<String, ArrayList<Songlist>>() {
            @Override
            public ArrayList<Songlist> apply(String s) throws Exception {
                return DatabaseManager.getInstance().getSonglists(App.getInstance());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<Songlist>>() {

            @Override
            public void accept(ArrayList<Songlist> songlists) throws Exception {
                // A NullPointerException from showSonglists is printed and swallowed here instead
                // of reaching the error consumer.
                try {
                    showSonglists(songlists);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, new Consumer<Throwable>() {
            // Errors from the query are consumed with no action, so the list is never filled.
            @Override
            public void accept(Throwable e) throws Exception {
            }
        });
    }

    private void showSonglists(final ArrayList<Songlist> songlists) throws NullPointerException {
        // The first result builds the adapter, layout manager and click handler; any later result
        // only replaces the adapter's items.
        if (songListAdapter == null) {
            songListAdapter = new SongListAdapter(songlists);
            songListAdapter.setOnItemClickListener(new OnItemClickListener<Songlist>() {
                @Override
                public void onItemClick(Songlist item, int position) {
                    if (callback != null) {
                        callback.onConfirm(item);
                    }
                    dismiss();
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            songListView.setLayoutManager(manager);
            songListView.setAdapter(songListAdapter);
        } else {
            songListAdapter.setItems(songlists);
        }
    }
}
