/*
 * Holds a song list's id and title; BaseContentsActivity passes the id to
 * DatabaseManager.addToMenu.
 */
package com.miratia.music.player.bean;

public final class Songlist {
    public String id;
    public String title;

    @Override
    public String toString() {
        return "Songlist{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
