/*
 * Callback for a row tap, given the row's item and its position.
 */
package com.miratia.music.player.adapter;

public interface OnItemClickListener<T> {
    public void onItemClick(T t, int position);
}
