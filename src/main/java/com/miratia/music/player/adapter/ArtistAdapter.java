/*
 * Binds Artist objects to local_common_item rows showing the name and a fixed artist icon, and
 * reports taps with the artist and its bind-time position.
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
import com.miratia.music.player.bean.Artist;

import java.util.ArrayList;

public final class ArtistAdapter extends AbstractListAdapter<Artist> {

    public ArtistAdapter(ArrayList<Artist> items) {
        super(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_common_item, parent, false);
        // 创建一个ViewHolder
        return new ArtistViewHolder(itemView);
    }

    /**
     * Only the title is set; subtitleView is never written, so it shows whatever the layout
     * defines. The cover is always the same artist icon, and the overflow icon is hidden.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
        final Artist artist = items.get(position);
        viewHolder.titleView.setText(artist.name);
        viewHolder.coverView.setImageResource(R.mipmap.ic_cover_artist);
        viewHolder.overflowView.setVisibility(View.GONE);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(artist, position);
                }
            }
        });
    }

    /**
     * Same view lookup as the other list holders, since all of them inflate local_common_item.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView coverView;
        public ImageView overflowView;
        public TextView titleView;
        public TextView subtitleView;

        public ArtistViewHolder(View convertView) {
            super(convertView);
            rootView = convertView.findViewById(R.id.rootView);
            coverView = convertView.findViewById(R.id.cover);
            overflowView = convertView.findViewById(R.id.overflow);
            titleView = convertView.findViewById(R.id.title);
            subtitleView = convertView.findViewById(R.id.subtitle);
        }
    }

}
