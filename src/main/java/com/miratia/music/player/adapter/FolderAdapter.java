/*
 * Lists folders from a map of folder name to its tracks, one row per key, showing the name and the
 * track count. Row order comes from a key snapshot taken whenever a map is supplied, so positions
 * index that array while the count comes from the map. The two agree only as long as the map is
 * not changed without calling setFolders again.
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
import com.miratia.music.player.bean.Music;

import java.util.ArrayList;
import java.util.Map;

public final class FolderAdapter extends RecyclerView.Adapter {

    private Map<String, ArrayList<Music>> folders = null;
    /**
     * Snapshot of the map's keys in its iteration order; the row at position n shows
     * folderKeys[n].
     */
    private Object[] folderKeys = null;
    protected OnItemClickListener itemClickListener = null;

    public FolderAdapter(Map<String, ArrayList<Music>> folders) {
        this.folders = folders;
        if (folders != null) {
            folderKeys = folders.keySet().toArray();
        }
    }

    /**
     * A null map leaves the old key array in place, but getItemCount then returns 0, so that array
     * is never read.
     */
    public void setFolders(Map<String, ArrayList<Music>> folders) {
        this.folders = folders;
        if (folders != null) {
            folderKeys = folders.keySet().toArray();
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears the caller's map itself before dropping the references.
     */
    public void release() {
        this.itemClickListener = null;
        if (folders != null) folders.clear();
        folders = null;
        folderKeys = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @NonNull
    public FolderViewHolder createFolderViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_common_item, parent, false);
        // 创建一个ViewHolder
        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFolderViewHolder((FolderViewHolder) holder, position);
    }

    /**
     * The subtitle joins the track count and the scan_footer string, e.g. a folder with 12 tracks
     * shows "12" followed by that text. Taps report the folder key, not its list of tracks.
     */
    public void bindFolderViewHolder(@NonNull FolderViewHolder viewHolder, final int position) {
        final String folderKey = (String) folderKeys[position];
        viewHolder.titleView.setText(folderKey);
        viewHolder.subtitleView.setText(
                folders.get(folderKey).size() +
                        viewHolder.subtitleView.getContext().getString(R.string.scan_footer));
        viewHolder.coverView.setImageResource(R.mipmap.ic_cover_folder);
        viewHolder.overflowView.setVisibility(View.GONE);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(folderKey, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders == null ? 0 : folders.size();
    }

    // Folder 视图持有者
    class FolderViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public ImageView coverView;
        public ImageView overflowView;
        public TextView titleView;
        public TextView subtitleView;

        public FolderViewHolder(View convertView) {
            super(convertView);
            rootView = convertView.findViewById(R.id.rootView);
            coverView = convertView.findViewById(R.id.cover);
            overflowView = convertView.findViewById(R.id.overflow);
            titleView = convertView.findViewById(R.id.title);
            subtitleView = convertView.findViewById(R.id.subtitle);
        }
    }

}
