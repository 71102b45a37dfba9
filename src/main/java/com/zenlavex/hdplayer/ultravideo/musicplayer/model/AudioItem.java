/*
 * MediaItem that also carries a bitrate, set once in the constructor and read-only afterwards.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class AudioItem extends MediaItem {

    private int bitrate;

    public AudioItem(long id, String name, int bitrate, long date_added) {
        super(id, name, date_added);
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
