/*
 * Mutable record of one media entry: id, name, path, size, duration, album and date added, each
 * with a getter and a setter. It stands apart from the MediaItem hierarchy, and its constructor
 * fills all seven fields at once.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class MediaRecord {

    private long id;
    private String name;
    private String path;
    private long size;
    private long duration;
    private String album;
    private long dateAdded;

    /**
     * Every argument is stored exactly as given, with no check or conversion.
     */
    public MediaRecord(long id, String name, String path, long size, long duration,
                       String album, long dateAdded) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.album = album;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
