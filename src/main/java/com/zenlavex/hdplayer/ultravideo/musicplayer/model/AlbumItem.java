/*
 * Album entry that adds an artist, a path and a track count to the id, name and date-added values
 * held by MediaItem. All values are fixed at construction and exposed only through getters.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class AlbumItem extends MediaItem {

    private int trackCount;
    private String artist;
    private String path;

    public AlbumItem(long id, String name, String artist, String path, int trackCount, long date_added) {
        super(id, name, date_added);
        this.artist = artist;
        this.path = path;
        this.trackCount = trackCount;
    }

    public String getArtist() {
        return artist;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getPath() {
        return path;
    }
}
