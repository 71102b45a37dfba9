/*
 * MediaItem for a single file that holds album, artist, path, duration and album and artist ids,
 * plus a public selected flag. Its natural ordering reads two static fields shared by every
 * instance, so both must be set before sorting. Changing them during a sort gives an inconsistent
 * order.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

import androidx.annotation.NonNull;

public class MediaFile extends MediaItem implements Comparable {

    /**
     * 0 means ascending; any other value reverses the comparison.
     */
    public static int sortOrder;
    /**
     * 0 sorts by name and 1 by date added; any other value makes every pair compare equal.
     */
    public static int sortField;
    public boolean selected = false;
    private long albumId, artistId;
    private String artist;
    private String path;
    private String album;
    private long duration;

    @Override
    public int compareTo(@NonNull Object o) {
        // Throws ClassCastException when compared with anything that is not a MediaFile.
        MediaFile mediaFile = (MediaFile) o;
        return compareBySort(mediaFile);
    }

    public MediaFile(long id, String name, String album, String artist, String path, long albumId, long artistId, long duration, long date_added) {
        super(id, name, date_added);
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.album = album;
        this.artistId = artistId;
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setPath(String path){
        this.path = path;
    }

    /**
     * Example: with sortField 0 and sortOrder 0, "apple" against "Banana" compares "apple" with
     * "banana" and returns a negative value, so apple sorts first. Both names must be non-null.
     */
    public int compareBySort(@NonNull MediaFile mediaFile) {
        switch (sortField) {
            case 0:
                if (sortOrder == 0) {
                    return getName().toLowerCase().compareTo(mediaFile.getName().toLowerCase());
                } else {
                    return mediaFile.getName().toLowerCase().compareTo(getName().toLowerCase());
                }
            case 1:
                return sortOrder == 0 ? Long.compare(getDateAdded(), mediaFile.getDateAdded()) :
                        Long.compare(mediaFile.getDateAdded(), getDateAdded());
            default:
                return 0;
        }
    }

    public String getAlbum() {
        return this.album;
    }

    public long getArtistId() {
        return this.artistId;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
