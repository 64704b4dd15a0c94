/*
 * Plain holder for an artist's id and name, with no behavior.
 */
package com.miratia.music.player.bean;

public final class Artist {
    public String id;
    public String name;
}
