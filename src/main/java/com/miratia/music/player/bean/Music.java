/*
 * Song record that can be passed between components through an Android Parcel; copy gives a
 * field-by-field duplicate, which clone also returns.
 */
package com.miratia.music.player.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class Music implements Parcelable {
    public String id;
    public String author;
    public String title;
    public String lrc;
    public String pic;
    public String url;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() without calling super.clone, so the declared exception is never thrown;
        // the strings are shared, which is harmless because String is immutable.
        return copy();
    }

    @Override
    public String toString() {
        return "Music{" +
                "id='" + id + '\'' +
                ", author='" + author + '\'' +
                ", title='" + title + '\'' +
                ", lrc='" + lrc + '\'' +
                ", pic='" + pic + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public Music() {
    }

    protected Music(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: id, title, author, pic,
        // url, lrc. Changing one order without the other mixes the fields up.
        this.id = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.pic = in.readString();
        this.url = in.readString();
        this.lrc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.author);
        parcel.writeString(this.pic);
        parcel.writeString(this.url);
        parcel.writeString(this.lrc);
    }

    public Music copy() {
        Music copy = new Music();
        copy.id = this.id;
        copy.title = this.title;
        copy.author = this.author;
        copy.pic = this.pic;
        copy.url = this.url;
        copy.lrc = this.lrc;
        return copy;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild a Music from a parcel.
     */
    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
