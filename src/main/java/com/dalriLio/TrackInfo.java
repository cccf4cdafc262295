package com.dalriLio;

/**
 * The metadata read from a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
