/*
 * Shows each saved song list as a row with its title, a song count and a cover taken from the
 * list's first song. Binding sets the title and the defaults at once, tags the row with the list
 * id, and then calls loadCover. loadCover queries DatabaseManager off the main thread and fills in
 * the count and cover when the result arrives. The row tag is the state they share, and it lets a
 * late result see that the row was rebound. Row taps go to the item listener; overflow taps need
 * that listener to also be an OnItemViewClickListener.
 */
package com.miratia.music.player.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;
import com.miratia.music.player.util.ImageLoader;
import com.miratia.music.player.playlist.DatabaseManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class LocalSongAdapter extends AbstractListAdapter<Songlist> {
    public LocalSongAdapter(ArrayList<Songlist> items) {
        super(items);
    }

    /**
     * Appends at the end. items.size() is read before the add, so with 3 lists the new one lands
     * at index 3 and only that row is announced as inserted instead of redrawing the whole list.
     */
    public void addItem(Songlist songlist) {
        int position = items.size();
        items.add(position, songlist);
        notifyItemInserted(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_common_item, parent, false);
        return new LocalViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final LocalViewHolder viewHolder = (LocalViewHolder) holder;
        final Songlist songlist = items.get(position);
        viewHolder.title.setText(songlist.title);
        viewHolder.listText.setText(songlist.title);
        // The default cover is set and the count cleared before the asynchronous load. A recycled
        // row then shows neither the cover nor the count of its earlier list while the query runs,
        // nor after a failed load.
        viewHolder.cover.setImageResource(R.mipmap.ic_cover_songlist);
        viewHolder.subtitle.setText("");
        // The tag must be set before loadCover starts, because the result callback compares it
        // with the id the query was started for.
        viewHolder.rootView.setTag(songlist.id);

        // lists with this id get no overflow menu
        if (songlist.id.equals("0x0x0x0x0x0x0x0x")) {
            viewHolder.overflow.setVisibility(View.GONE);
        } else {
            viewHolder.overflow.setVisibility(View.VISIBLE);
        }

        loadCover(songlist.id, viewHolder);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(songlist, position);
            }
        });
        viewHolder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if the registered listener does not implement
                // OnItemViewClickListener. getLayoutPosition gives the row's current place at tap
                // time rather than the place it had when bound.
                if (itemClickListener != null)
                    ((OnItemViewClickListener) itemClickListener).onItemViewClick(songlist, viewHolder.getLayoutPosition(), v);
            }
        });
    }

    /**
     * Loads the songs of list id with getMenuSongs. The result is handled on the Android main
     * thread, so the views can be touched directly, and is dropped if the row has been bound to
     * another list by then.
     */
    private void loadCover(final String id, final LocalViewHolder viewHolder) {
        // Observable.just emits the single id, map runs the query on an io scheduler thread, and
        // observeOn hands the resulting list back to the main thread.
        Observable.just(id)
        .map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return queryMusic(o);
            }

            public ArrayList<Music> queryMusic(Object o) throws Exception {
                // Runs on the io thread, so the database read does not hold up drawing the list.
                return DatabaseManager.getInstance().getMenuSongs(App.getInstance(), (String) o);
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                bindSongs(o);
            }

            public void bindSongs(Object o) throws Exception {
                ArrayList<Music> musics = (ArrayList<Music>) o;
                // Rows are recycled. If this holder was rebound to another list while the query
                // ran, its tag now holds that other id and this result is dropped.
                if (!id.equals(viewHolder.rootView.getTag()))
                    return;
                try {
                    // The count is set before the first song is read. For an empty list the
                    // subtitle therefore shows 0, then get(0) throws IndexOutOfBoundsException,
                    // which is caught and leaves the default cover in place.
                    viewHolder.subtitle.setText(String.format(viewHolder.subtitle.getContext()
                            .getString(R.string.footer), musics.size()));
                    ImageLoader.loadImage(viewHolder.cover.getContext(), viewHolder.cover,
                            musics.get(0).pic, R.mipmap.ic_cover_songlist);
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onError(o);
            }

            public void onError(Object o) throws Exception {

            }
        });

    }

    /**
     * Holds the views of local_common_item, looked up once when the holder is created so that each
     * bind does not search the view tree again.
     */
    class LocalViewHolder extends RecyclerView.ViewHolder {
        public View itemLine;
        public TextView listText;
        public RelativeLayout rootView;
        public ImageView cover;
        public ImageView overflow;
        public TextView title;
        public TextView subtitle;

        public LocalViewHolder(View itemView) {
            super(itemView);
            itemLine = itemView.findViewById(R.id.item_line);
            listText = itemView.findViewById(R.id.list_text);
            rootView = itemView.findViewById(R.id.rootView);
            cover = itemView.findViewById(R.id.cover);
            overflow = itemView.findViewById(R.id.overflow);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
