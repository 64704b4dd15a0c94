/*
 * Lists the play queue, showing a one-based number, title and author per row and highlighting the
 * track that is playing. Unlike MusicAdapter it reads the current track from PlayerController at
 * construction, so the highlight is right before any change event. It also uses the
 * playing_list_item layout, which has no cover. While attached it listens for track changes and
 * redraws all rows.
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
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.PlayerListenerManager;
import com.miratia.music.player.util.MainHandler;

import java.util.ArrayList;

public final class PlayingListAdapter extends AbstractListAdapter<Music> implements PlayerListenerManager.PlayerListener {

    private Music playingMusic = null;

    public PlayingListAdapter(ArrayList<Music> items) {
        super(items);
        // Read once here; later changes arrive only through onMusicChanged while the adapter is
        // attached.
        playingMusic = PlayerController.getInstance().getCurrentMusic();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.playing_list_item, parent, false);
        // 创建一个ViewHolder
        return new PlayingViewHolder(itemView);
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
        final PlayingViewHolder viewHolder = (PlayingViewHolder) holder;
        final Music music = items.get(position);
        viewHolder.titleView.setText(music.title);
        viewHolder.subtitleView.setText(music.author);
        // Same id match and colour rules as MusicAdapter. Both branches set the colours because
        // recycled holders keep their old ones.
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
        // The number comes from the bind-time position, e.g. position 0 shows "1", and it changes
        // only when the row is rebound.
        viewHolder.numberView.setText(String.valueOf(position + 1));
        // The cast requires the listener to implement OnItemViewClickListener, or an overflow tap
        // throws ClassCastException.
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
                    itemClickListener.onItemClick(music, viewHolder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public void onMusicChanged(final Music music) {
        // Posted through MainHandler; the full redraw recolours both the previous and the new
        // current rows.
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

    /**
     * Holder for playing_list_item, which has a number text where the other rows have a cover
     * image.
     */
    class PlayingViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView numberView;
        public ImageView overflowView;
        public TextView titleView;
        public TextView subtitleView;

        public PlayingViewHolder(View convertView) {
            super(convertView);
            rootView = convertView.findViewById(R.id.rootView);
            numberView = convertView.findViewById(R.id.number);
            overflowView = convertView.findViewById(R.id.overflow);
            titleView = convertView.findViewById(R.id.title);
            subtitleView = convertView.findViewById(R.id.subtitle);
        }
    }

}
