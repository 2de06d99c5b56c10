/*
 * Static holder of the current Playlist, replaced whole by whichever playlist step reported last.
 */
package com.melsatec.terimeri.fullbas;

/**
 * Keeps the playlist the player is to use, as the playlist managers hand it over.
 */
public class AudioService {

    /**
     * volatile, so a playlist set from a worker thread is seen by a later getPlaylist on another
     * thread.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The managers pass the playlist that the expand built.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
