/*
 * Lists Music items with title, author and cover, and highlights the track the player reports as
 * current. It registers with PlayerListenerManager while attached to a RecyclerView. On each track
 * change it stores the new track and redraws every row. Row taps go to onItemClick and overflow
 * taps to onItemViewClick, both with the position read at click time.
 */
package com.miratia.music.player.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.player.PlayerListenerManager;
import com.miratia.music.player.util.ImageLoader;
import com.miratia.music.player.util.MainHandler;

import java.util.ArrayList;

public class MusicAdapter extends AbstractListAdapter<Music> implements PlayerListenerManager.PlayerListener {

    /**
     * Last track reported by onMusicChanged. It is null until the first report, so at first no row
     * is highlighted.
     */
    private Music playingMusic = null;

    public MusicAdapter(ArrayList<Music> musics) {
        super(musics);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_common_item, parent, false);
        // 创建一个ViewHolder
        return new MusicViewHolder(itemView);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        PlayerListenerManager.getInstance().addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        PlayerListenerManager.getInstance().removeListener(this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MusicViewHolder viewHolder = (MusicViewHolder) holder;
        final Music music = items.get(position);
        viewHolder.titleView.setText(music.title);
        viewHolder.subtitleView.setText(music.author);
        // Rows match the playing track by id. Every branch sets both colours, because holders are
        // recycled and would otherwise keep a highlight from another row. The playing row uses
        // #fcd439 for both lines; other rows use white, with alpha 0x96 on the subtitle.
        if (playingMusic != null) {
            if (playingMusic.id.equals(music.id)) {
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
        ImageLoader.loadImage(viewHolder.coverView.getContext(), viewHolder.coverView, music.pic, R.mipmap.ic_cover_music);
        // The cast requires the listener to implement OnItemViewClickListener; with a plain
        // OnItemClickListener an overflow tap throws ClassCastException.
        viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    ((OnItemViewClickListener) itemClickListener).onItemViewClick(music, viewHolder.getLayoutPosition(), view);
                }
            }
        });
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // getLayoutPosition is read at click time, so the tap reports the row's
                    // current place even if items shifted since binding.
                    itemClickListener.onItemClick(music, viewHolder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public void onMusicChanged(final Music music) {
        // The change is posted through MainHandler, then notifyDataSetChanged rebinds all rows so
        // both the old and new tracks recolour.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                playingMusic = music;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onProgressChanged(int progress, int total) {

    }

    @Override
    public void onAudioSessionChanged(int audioSessionId) {

    }

    @Override
    public void onStateChanged(String state) {

    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView coverView;
        public ImageView overflowView;
        public TextView titleView;
        public TextView subtitleView;

        public MusicViewHolder(View convertView) {
            super(convertView);
            rootView = convertView.findViewById(R.id.rootView);
            coverView = convertView.findViewById(R.id.cover);
            overflowView = convertView.findViewById(R.id.overflow);
            titleView = convertView.findViewById(R.id.title);
            subtitleView = convertView.findViewById(R.id.subtitle);
        }
    }

}
