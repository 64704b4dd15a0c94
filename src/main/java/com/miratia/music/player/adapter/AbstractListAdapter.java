/*
 * Base RecyclerView adapter that holds an ArrayList of items and one click listener shared by its
 * subclasses, which inflate and bind the rows; the item count is zero while the list is null.
 */
package com.miratia.music.player.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AbstractListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected ArrayList<T> items = null;
    protected OnItemClickListener itemClickListener = null;

    public AbstractListAdapter(ArrayList<T> items) {
        this.items = items;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears the list object itself, the same one passed to the constructor or setItems, then
     * drops both references.
     */
    public void release() {
        this.itemClickListener = null;
        if (items != null) items.clear();
        items = null;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
