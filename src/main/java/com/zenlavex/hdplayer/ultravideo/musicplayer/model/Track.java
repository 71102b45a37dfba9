/*
 * Mutable track description (id, position, artist, path and title), built empty and filled through
 * setters. Its natural ordering compares titles with String.compareTo, which is case-sensitive, so
 * uppercase titles sort before lowercase ones; for example, "Zoo" comes before "apple".
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

import androidx.annotation.NonNull;

public class Track implements Comparable {

    private long id;
    private int position;
    private String artist;
    private String path;
    private String title;

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException for anything other than a Track. Both titles must be set,
        // because a null title on either side throws NullPointerException.
        Track track = (Track) o;
        return compareByTitle(track);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getPosition() {
        return position;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int compareByTitle(@NonNull Track track) {
        return this.title.compareTo(track.title);
    }
}
