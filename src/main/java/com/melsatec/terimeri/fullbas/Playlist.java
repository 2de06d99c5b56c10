package com.melsatec.terimeri.fullbas;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * SKELETON (to be written).
 */
public class Playlist implements Serializable {

    String playlistId;
    String rootPath;
    String dataPath;
    String tempPath;
    String cachePath;
    String options;
    ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String playlistId, String rootPath) {
        this.playlistId = playlistId;
        this.rootPath = rootPath;
    }

    static class PlaylistStore {
        enum CancelMode { NONE, CANCEL }

        volatile CancelMode cancelMode = CancelMode.NONE;
        long timestamp;

        PlaylistStore() { }
        PlaylistStore(Playlist playlist) { }

        void load(Context context, String name) throws IOException { throw new IOException("skeleton"); }
        Playlist read(Context context) { return null; }
        void save(Context context, String name) throws IOException { throw new IOException("skeleton"); }
        boolean isCancelled() { return false; }
        boolean isLoading() { return false; }
        boolean isSaving() { return false; }
        boolean isFinished() { return true; }
    }

    static class PlaylistExpander {
        String dataPath;
        String tempPath;
        String cachePath;
        String options;

        PlaylistExpander(String playlistId, String rootPath) { }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        Playlist build() { return null; }
        void cancel() { }
        boolean isCancelled() { return false; }
        boolean isExpanding() { return false; }
        boolean isBuilding() { return false; }
    }
}
