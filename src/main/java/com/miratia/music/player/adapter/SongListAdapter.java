/*
 * Shows each song list as a row with its title and forwards row taps to the item listener together
 * with the list and its bind-time position. Each bind also calls loadSongs, which reads that
 * list's songs through DatabaseManager on an io thread and delivers them to a consumer on the main
 * thread.
 */
package com.miratia.music.player.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.playlist.DatabaseManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class SongListAdapter extends AbstractListAdapter<Songlist> {

    public SongListAdapter(ArrayList<Songlist> items) {
        super(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songlist_item, parent, false);
        return new SongListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final SongListViewHolder viewHolder = (SongListViewHolder) holder;
        final Songlist songlist = items.get(position);
        // Only the title is bound here; the holder has no count or cover views.
        viewHolder.listText.setText(songlist.title);
        loadSongs(songlist.id, viewHolder);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(songlist, position);
            }
        });
    }

    /**
     * Same pipeline shape as LocalSongAdapter.loadCover: just emits the id, map queries on
     * Schedulers.io(), and observeOn moves the result to the main thread.
     */
    private void loadSongs(String id, final SongListViewHolder holder) {
        Observable.just(id)
        .map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                // The raw Function receives Object, so the id is cast back to String before the
                // query.
                return queryMusic((String) o);
            }

            public ArrayList<Music> queryMusic(String id) throws Exception {
                return DatabaseManager.getInstance().getMenuSongs(App.getInstance(), id);
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // The raw Consumer receives Object; the value is the ArrayList that getMenuSongs
                // returned in the map step.
                bindSongs((ArrayList<Music>) o);
            }

            public void bindSongs(ArrayList<Music> musics) throws Exception {

            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Any error raised in the pipeline arrives here as Object and is cast back to
                // Throwable.
                onError((Throwable) o);
            }
            public void onError(Throwable e) throws Exception {

            }
        });

    }

    /**
     * Holds the row container and its title view from songlist_item.
     */
    class SongListViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView listText;

        public SongListViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            listText = itemView.findViewById(R.id.list_text);
        }
    }
}
