/*
 * Holds per-URI cache entries in an access-ordered LinkedHashMap capped at capacity. Every setter
 * goes through obtain, which creates the entry on first use with a file path derived from a SHA-1
 * of the URI, then trims the least recently used entries and deletes their files through
 * FileDeleteTask. All accessors and the serialization synchronize on the map, so a save never sees
 * a half-applied change. The two transient listeners are null after deserialization until someone
 * sets them again.
 */
package com.melsatec.terimeri.fullbas;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached items keyed by source URI, at most capacity of them: the least recently used item goes
 * first, its file deleted. Serializable, so AudioCacheSaver and AudioCacheLoader can keep it in a
 * file; the callbacks are not kept.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface CacheDeleteCallback {
        void onDelete(String key, String filePath, boolean isSuccess);
    }

    /**
     * With capacity 0, every obtain evicts the entry it just put, so setters on emptyMap change a
     * detached item and the map stays empty. If that entry's file exists, it is still handed to
     * FileDeleteTask.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Called from FileDeleteTask's callback after an evicted file's deletion finishes. Being
     * transient, it is null after a load.
     */
    transient CacheDeleteCallback deleteCallback;
    /**
     * Told only of real status changes. setStatus calls it on the caller's thread while this map's
     * lock is held.
     */
    transient CacheStatusListener statusListener;

    /**
     * Maximum number of entries kept. It is enforced only by evict, which runs after obtain adds
     * an entry and after mergeFrom.
     */
    private final int capacity;
    // access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // Where an unfinished download of filePath is written.
    static String tempPathFor(String filePath) {
        // For example, /…/fullbas/ab12_x.mp3 becomes /…/fullbas/ab12_x.mp3.part.
        return filePath + ".part";
    }

    /**
     * Recomputed on every call, under the public Music directory. obtain stores the result in the
     * entry when it is created, so existing entries keep the path they were given.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "fullbas").getAbsolutePath();
    }

    String getFilePath(String key) {
        return new File(getDirectory(), fileName(key)).getAbsolutePath();
    }

    String createTempPath(String key) {
        return tempPathFor(getFilePath(key));
    }

    /**
     * Setters go through obtain, so they create a missing entry and may evict another. Getters go
     * through getItem, which never adds one.
     */
    synchronized void setProgress(String key, int value) {
        obtain(key).progress = value;
    }

    synchronized void setProgressStatus(String key, int value, CacheItem.CacheStatus status) {
        obtain(key).progress = value;
        setStatus(key, status);
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Unknown keys yield the field of CacheItem.empty(). With access order, the get inside getItem
     * also marks a known key as recently used, while contains does not.
     */
    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setAvailable(String key, boolean available) {
        obtain(key).available = available;
    }

    synchronized boolean isAvailable(String key) {
        return getItem(key).available;
    }

    synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // Takes in the other map's items; where both hold a URI, the other's item wins.
    synchronized void mergeFrom(AudioCacheMap other) {
        // putAll on an existing key counts as an access, so every merged entry moves to the newest
        // end and evict drops this map's own older entries first. For example, with capacity 2,
        // this map holding a and b, and other holding c, a is evicted.
        items.putAll(other.items);
        evict();
    }

    private CacheItem obtain(String key) {
        // get also moves an existing entry to the newest end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The path is fixed here; evict later uses it to find the file to delete.
            item.filePath = getFilePath(key);
            items.put(key, item);
            // Runs after put, so the new entry counts toward capacity.
            evict();
        }
        return item;
    }

    // Drops the least recently used items over capacity and deletes their files.
    private void evict() {
        // Iteration starts at the eldest entry. Removing through the iterator keeps it valid while
        // the loop shrinks the map.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while ((items.size() > capacity) && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            final String key = eldest.getKey();
            final String filePath = eldest.getValue().filePath;
            // A missing file gets no delete task, so deleteCallback is never called for it.
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean isSuccess) {
                        // The field is read when the deletion reports back, not when the entry is
                        // evicted, so whichever callback is in place at that time is used.
                        if (deleteCallback != null) {
                            deleteCallback.onDelete(key, filePath, isSuccess);
                        }
                    }
                }).execute(filePath);
            }
        }
    }

    // A file name that two URIs don't share, ending in the URI's own file name.
    private static String fileName(String key) {
        try {
            StringBuilder name = new StringBuilder();
            // A SHA-1 digest is 20 bytes, giving 40 lowercase hex digits, then '_' and the URI's
            // file name with every character outside letters, digits, '.', '_' and '-' replaced.
            // For example, if getFileName gives "my song.mp3", the name ends in "_my_song.mp3".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(
                    key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps a leading zero and prints a negative byte as its unsigned value, for
                // example -1 as ff.
                name.append(String.format("%02x", b));
            }
            return name.append('_').append(
                    AudioCacheService.getFileName(key).replaceAll("[^A-Za-z0-9._-]", "_")).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so no setter can change the items while they are written. defaultWriteObject
     * skips the transient listeners.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
