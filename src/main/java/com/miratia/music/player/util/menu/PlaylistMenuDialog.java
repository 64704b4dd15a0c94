/*
 * The same builder pattern as the song menu, for a song list row: set the context and listener,
 * then show, which builds a new two-item PopupMenu on the anchor each call. The listener is read
 * at click time.
 */
package com.miratia.music.player.util.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The popup menu of a song list row: rename and delete.
 */
public class PlaylistMenuDialog {
    private Context context;
    private PlaylistMenuListener listener;

    public PlaylistMenuDialog setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistMenuDialog setListener(PlaylistMenuListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(View anchor) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // Only id 0 is checked in the click handler; id 1 works because it is the only other item.
        popupMenu.getMenu().add(Menu.NONE, 0, 0, "Rename");
        popupMenu.getMenu().add(Menu.NONE, 1, 1, "Delete");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener the click is reported as not handled.
                if (listener == null) {
                    return false;
                }
                // Any id other than 0 falls through to delete, so a new item must be tested before
                // this branch.
                if (item.getItemId() == 0) {
                    listener.rename();
                } else {
                    listener.delete();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public interface PlaylistMenuListener {
        void rename();

        void delete();
    }
}
