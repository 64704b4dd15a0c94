/*
 * Lists search results as rows of title and author and tints the row of the currently selected
 * song. onMusicChanged records the new song and redraws every row, and onBindViewHolder compares
 * each row's id with it to pick the colors. Row and overflow taps are forwarded to the item
 * listener with the row's current layout position.
 */
package com.miratia.music.player.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miratia.music.player.R;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MainHandler;

import java.util.ArrayList;

public class SearchAdapter extends MusicAdapter {
    /**
     * Null until onMusicChanged first runs; while it is null every row takes the default colors.
     */
    private Music selectedMusic = null;

    public SearchAdapter(ArrayList<Music> items) {
        super(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new MusicViewHolder(itemView);
    }

    @Override
    public void onMusicChanged(final Music music) {
        // The field write and the redraw run as one task posted through MainHandler rather than
        // directly on the caller's thread.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                selectedMusic = music;
                // Redraws all rows because both the newly selected row and the previously selected
                // one change color.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MusicViewHolder viewHolder = (MusicViewHolder) holder;
        final Music music = items.get(position);
        viewHolder.titleView.setText(music.title);
        viewHolder.subtitleView.setText(music.author);

        // Colors are set in every branch because a recycled holder keeps the colors of the row it
        // last showed.
        if (selectedMusic != null){
            if (selectedMusic.id.equals(music.id)) {
                viewHolder.titleView.setTextColor(Color.parseColor("#fcd439"));
                viewHolder.subtitleView.setTextColor(Color.parseColor("#fcd439"));
            } else {
                viewHolder.titleView.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.subtitleView.setTextColor(Color.parseColor("#96ffffff"));
            }
        } else {
            viewHolder.titleView.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.subtitleView.setTextColor(Color.parseColor("#96ffffff"));
        }

        viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException unless the registered listener also
                // implements OnItemViewClickListener.
                if (itemClickListener != null) {
                    ((OnItemViewClickListener) itemClickListener).onItemViewClick(music, viewHolder.getLayoutPosition(), v);
                }
            }
        });
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(music, viewHolder.getLayoutPosition());
            }
        });
    }
}
