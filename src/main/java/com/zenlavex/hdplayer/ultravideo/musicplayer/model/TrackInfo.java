/*
 * Public track tag fields; the strings start as null and year starts at 0.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.model;

public class TrackInfo {
    public String title, artist, albumName, genre;
    public int year;
}
