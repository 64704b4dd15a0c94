/*
 * Binds Album objects to rows of the shared local_common_item layout with the overflow icon
 * hidden, and reports row taps to the listener set through AbstractListAdapter.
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
import com.miratia.music.player.bean.Album;
import com.miratia.music.player.util.ImageLoader;

import java.util.ArrayList;

/**
 * Shows Album items as album rows. The title is the title, the artist is the subtitle, and the
 * cover is the cover image source.
 */
public final class AlbumAdapter extends AbstractListAdapter<Album> {

    public AlbumAdapter(ArrayList<Album> items) {
        super(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_common_item, parent, false);
        // 创建一个ViewHolder
        return new AlbumViewHolder(itemView);
    }

    /**
     * Sets title and artist, loads the cover and hides the overflow icon. The click handler
     * captures the album and the position at bind time, so a tap reports the row index as it was
     * when bound, unlike MusicAdapter, which reads the layout position at click time.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        final Album album = items.get(position);
        viewHolder.titleView.setText(album.title);
        viewHolder.subtitleView.setText(album.artist);
        // The cover field is loaded as the cover image, with the album icon as placeholder.
        ImageLoader.loadImage(viewHolder.coverView.getContext(), viewHolder.coverView, album.cover, R.mipmap.ic_cover_album);
        viewHolder.overflowView.setVisibility(View.GONE);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps do nothing.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(album, position);
                }
            }
        });
    }

    /**
     * Looks up each view once by id from local_common_item, so binding does not search the view
     * tree again.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView coverView;
        public ImageView overflowView;
        public TextView titleView;
        public TextView subtitleView;

        public AlbumViewHolder(View convertView) {
            super(convertView);
            rootView = convertView.findViewById(R.id.rootView);
            coverView = convertView.findViewById(R.id.cover);
            overflowView = convertView.findViewById(R.id.overflow);
            titleView = convertView.findViewById(R.id.title);
            subtitleView = convertView.findViewById(R.id.subtitle);
        }
    }

}
