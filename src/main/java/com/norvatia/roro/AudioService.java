/*
 * Loading and expanding both just replace the held playlist, so the last call wins. getPlaylist
 * returns null until one of them has run.
 */
package com.norvatia.roro;

/**
 * The audio player's side of the playlist manager. The player itself is not part of this module;
 * it plays the playlist handed over here.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The playlist to play. */
    static Playlist getPlaylist() {
        return playlist;
    }
}
