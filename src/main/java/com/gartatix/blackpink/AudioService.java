package com.gartatix.blackpink;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
