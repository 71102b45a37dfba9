/*
 * Base type for media entries, holding an id, a date-added value and a name. Only the name can
 * change after construction, and subclasses pass all three values through this constructor.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class MediaItem {

    private long id;
    private long dateAdded;
    private String name;

    public MediaItem(long id, String name, long dateAdded) {
        this.id = id;
        this.name = name;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
