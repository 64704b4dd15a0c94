/*
 * One album that MusicLoader.getAlbums builds for each MediaStore album id.
 */
package com.miratia.music.player.bean;

/**
 * Plain holder with public fields; nothing checks them for null.
 */
public final class Album {
    public String id;
    public String title;
    public String cover;
    public String artist;
}
