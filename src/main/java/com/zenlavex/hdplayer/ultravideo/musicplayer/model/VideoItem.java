/*
 * MediaItem that also records a width, set once in the constructor and exposed read-only.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class VideoItem extends MediaItem {

    private int width;

    public VideoItem(long id, String name, int width, long date_added) {
        super(id, name, date_added);
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
