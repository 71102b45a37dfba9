package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

import androidx.annotation.NonNull;

/**
 * Media file whose natural order depends on the static sort settings. Changing them affects every
 * sort performed afterwards.
 */
public class MediaFile extends MediaItem implements Comparable {

    /**
     * Shared by all instances. 0 means ascending; any other value means descending.
     */
    public static int sortOrder;
    /**
     * Shared by all instances. 0 sorts by name, 1 by date added, and any other value treats all
     * files as equal.
     */
    public static int sortField;
    public boolean selected = false;
    private long size, duration;
    private String title;
    private String artist;
    private String path;
    private long dateModified;

    @Override
    public int compareTo(@NonNull Object o) {
        MediaFile mediaFile = (MediaFile) o;
        return compareBySort(mediaFile);
    }

    public MediaFile(long id, String name, String path, String title, String artist, long size, long duration, long date_modified, long date_added) {
        super(id, name, date_added);
        this.title = title;
        this.artist = artist;
        this.size = size;
        this.path = path;
        this.duration = duration;
        this.dateModified = date_modified;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getSize() {
        return size;
    }

    public void setArtist(String artist){
        this.artist = artist;
    }

    /**
     * Name comparison ignores case via toLowerCase in the default locale. Both names must be
     * non-null.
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
                // Long.compare is used instead of subtraction, so large dates cannot overflow the
                // int result.
                return sortOrder == 0 ? Long.compare(getDateAdded(), mediaFile.getDateAdded()) :
                        Long.compare(mediaFile.getDateAdded(), getDateAdded());
            default:
                return 0;
        }
    }

    public String getPath() {
        return this.path;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

}
