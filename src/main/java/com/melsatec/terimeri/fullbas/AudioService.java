package com.melsatec.terimeri.fullbas;

/**
 * SKELETON (to be written).
 */
public class AudioService {

    static void onPlaylistLoaded(Playlist playlist) { }

    static void onPlaylistExpanded(Playlist playlist) { }
}
