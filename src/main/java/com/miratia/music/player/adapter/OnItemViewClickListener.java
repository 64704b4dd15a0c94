/*
 * Adds a callback for a tap on a view inside a row, passing that view.
 */
package com.miratia.music.player.adapter;

import android.view.View;

public interface OnItemViewClickListener<T> extends OnItemClickListener<T> {
    public void onItemViewClick(T t, int position, View itemView);
}
