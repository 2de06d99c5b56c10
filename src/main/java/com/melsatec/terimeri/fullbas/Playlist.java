/*
 * Playlist data plus two one-shot helpers. PlaylistStore reads or writes it with the save time in
 * front, and exposes volatile flags another thread can poll plus a cancel mode it can set.
 * PlaylistExpander builds a new Playlist from parallel arrays of file names, titles, descriptions
 * and track types. A store is finished after one load and read or one save; an expander builds
 * from whatever expand collected.
 */
package com.melsatec.terimeri.fullbas;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id, the root URL its tracks' files are found under, paths and options, and its
 * tracks. Stored in the app's private files by PlaylistStore (Java serialization).
 */
public class Playlist implements Serializable {

    /**
     * If this value or the fields change incompatibly, stored files no longer load: readObject
     * throws InvalidClassException, which is an IOException.
     */
    private static final long serialVersionUID = 1L;

    String playlistId;
    String rootPath;
    /**
     * The constructor sets only the id and root, so these stay null unless set, as
     * PlaylistExpander.build does.
     */
    String dataPath;
    String tempPath;
    String cachePath;
    String options;
    /**
     * Every AudioItem must be Serializable too, or writeObject throws NotSerializableException and
     * the save fails.
     */
    ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String playlistId, String rootPath) {
        this.playlistId = playlistId;
        this.rootPath = rootPath;
    }

    /**
     * Single use: either loads a playlist from a file and gives it once through read, or saves the
     * playlist it was made with. The file holds the save time, then the playlist.
     */
    static class PlaylistStore {
        /**
         * CANCEL is checked between steps, not inside a running read or write.
         */
        enum CancelMode { NONE, CANCEL }

        /**
         * Set to CANCEL from another thread to stop a running load or save.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private Playlist playlist;
        /**
         * These flags are volatile so that another thread polling isLoading, isSaving or
         * isFinished sees current values.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean finished;

        PlaylistStore() { }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and another IOException when it
         * can't be read as a playlist. Once cancelled it returns with nothing to read.
         */
        void load(Context context, String name) throws IOException {
            loading = true;
            try (ObjectInputStream in = new ObjectInputStream(
                    new BufferedInputStream(context.openFileInput(name)))) {
                // The save time comes first in the file, so it is read first; a file shorter than
                // that throws EOFException.
                final long savedAt = in.readLong();
                // A cancel after the header returns before the playlist is read. playlist stays
                // null for a store made to load, so finished becomes true.
                if (isCancelled()) {
                    return;
                }
                final Playlist loaded = (Playlist) in.readObject();
                // A cancel during the object read throws the result away, leaving timestamp and
                // playlist unset.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = loaded;
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                // A wrong class, or an object that is not a Playlist, is wrapped so that load
                // throws only IOException.
                throw new IOException("Not a playlist file: " + name, e);
            } finally {
                loading = false;
                // finished is true when nothing was loaded, through failure or cancel, and false
                // while a playlist waits for read.
                finished = (playlist == null);
            }
        }

        /**
         * Gives the loaded playlist once; after that the store is finished.
         */
        Playlist read(Context context) {
            final Playlist loaded = playlist;
            // Clearing the reference makes any second read return null.
            playlist = null;
            finished = true;
            return loaded;
        }

        /**
         * Writes the playlist with the time of saving. A cancel before the file is written leaves
         * the file as it was and throws InterruptedIOException.
         */
        void save(Context context, String name) throws IOException {
            saving = true;
            try {
                // The time is taken before serializing, and it stays in timestamp even when the
                // save is cancelled or fails.
                timestamp = System.currentTimeMillis();
                // Serializing into memory first means a cancel or a serialization failure throws
                // before the file is opened, so the old file stays whole.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeLong(timestamp);
                    out.writeObject(playlist);
                }
                // Cancel is checked once, after serializing and before the file is opened; a
                // cancel after this point does not stop the write.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + name + " was cancelled");
                }
                // MODE_PRIVATE replaces any earlier file with this name.
                try (FileOutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    bytes.writeTo(file);
                }
            } finally {
                saving = false;
                // finished is set whatever the outcome, so a store is done after one save attempt.
                finished = true;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isFinished() {
            return finished;
        }
    }

    /**
     * Builds a playlist with the given id and root path, the paths and options set on it, and one
     * track per entry of the arrays given to expand.
     */
    static class PlaylistExpander {
        /**
         * Set these before build; it copies them onto the new playlist as they are.
         */
        String dataPath;
        String tempPath;
        String cachePath;
        String options;

        private final String playlistId;
        private final String rootPath;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * Once set, mismatched stays set, so build returns null even after a later well-formed
         * expand.
         */
        private boolean mismatched;
        /**
         * Volatile so that a cancel from another thread stops expand's loop at its next item and
         * makes build return null.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;

        PlaylistExpander(String playlistId, String rootPath) {
            this.playlistId = playlistId;
            this.rootPath = rootPath;
        }

        /**
         * The arrays must all be there and of one length; otherwise build gives null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            expanding = true;
            // Example: three files with two titles sets mismatched and adds no tracks.
            if ((files == null) || (titles == null) || (descriptions == null)
                    || (trackTypes == null) || (titles.length != files.length)
                    || (descriptions.length != files.length)
                    || (trackTypes.length != files.length)) {
                mismatched = true;
            } else {
                // The flag is checked before each track, so a cancel leaves a partial list that
                // build then throws away.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem item = new AudioItem();
                    item.title = titles[i];
                    // Plain concatenation with no separator added: root "music/" and file
                    // "one.wav" give "music/one.wav", but root "music" gives "musicone.wav".
                    item.location = rootPath + files[i];
                    item.description = descriptions[i];
                    item.trackType = trackTypes[i];
                    // Tracks pile up across expand calls, because the list is never cleared.
                    tracks.add(item);
                }
            }
            expanding = false;
            return this;
        }

        /**
         * Returns null when the arrays didn't line up or the expander was cancelled.
         */
        Playlist build() {
            building = true;
            Playlist playlist = null;
            // Each call copies the collected tracks into a new Playlist, so building twice gives
            // two equal playlists.
            if (!mismatched && !cancelled) {
                playlist = new Playlist(playlistId, rootPath);
                playlist.dataPath = dataPath;
                playlist.tempPath = tempPath;
                playlist.cachePath = cachePath;
                playlist.options = options;
                playlist.tracks.addAll(tracks);
            }
            building = false;
            // cancelled is read again here, so a cancel that arrives while build runs still yields
            // null.
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }

        boolean isBuilding() {
            return building;
        }
    }
}
