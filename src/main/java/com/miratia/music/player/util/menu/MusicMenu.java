/*
 * Builder-style popup for a song row. setContext and setListener return the menu for chaining, and
 * each show builds a fresh PopupMenu on the anchor. Item ids 0 to 5 map one to one onto the
 * listener's six methods and also serve as order, so items appear in the order added. The listener
 * is read at click time, so one set after show still takes effect.
 */
package com.miratia.music.player.util.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The popup menu of a song row. Each item calls the matching method of the listener.
 */
public class MusicMenu {
    private Context context;
    private MusicMenuListener listener;

    public MusicMenu setContext(Context context) {
        this.context = context;
        return this;
    }

    public MusicMenu setListener(MusicMenuListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(View anchor) {
        // setContext must come before show, since the popup is built with it.
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        Menu menu = popupMenu.getMenu();
        // The id is what the click switch dispatches on; change an id here and its case below
        // together.
        menu.add(Menu.NONE, 0, 0, "Play");
        menu.add(Menu.NONE, 1, 1, "Play next");
        menu.add(Menu.NONE, 2, 2, "Add to queue");
        menu.add(Menu.NONE, 3, 3, "Add to song list");
        menu.add(Menu.NONE, 4, 4, "Share");
        menu.add(Menu.NONE, 5, 5, "Delete");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener the click is reported as not handled.
                if (listener == null) {
                    return false;
                }
                switch (item.getItemId()) {
                    case 0:
                        listener.onPlay();
                        break;
                    case 1:
                        listener.onPlayNext();
                        break;
                    case 2:
                        listener.onAddToQueue();
                        break;
                    case 3:
                        listener.onAddToPlaylist();
                        break;
                    case 4:
                        listener.onShare();
                        break;
                    case 5:
                        listener.onDelete();
                        break;
                    // Unknown ids are reported as not handled too.
                    default:
                        return false;
                }
                // true tells PopupMenu the click was consumed.
                return true;
            }
        });
        popupMenu.show();
    }

    public interface MusicMenuListener {
        void onPlay();

        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onShare();

        void onDelete();
    }
}
