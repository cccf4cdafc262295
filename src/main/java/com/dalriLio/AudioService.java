package com.dalriLio;

/**
 * Receives the playlists the PlaylistManagers load and expand, and keeps the last one handed to
 * it.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
