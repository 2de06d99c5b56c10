package com.melsatec.terimeri.fullbas;

import java.io.Serializable;

/**
 * SKELETON (to be written).
 */
public class AudioCacheMap implements Serializable {

    public interface CacheDeleteCallback {
        void onDelete(String key, String filePath, boolean isSuccess);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    transient CacheDeleteCallback deleteCallback;
    transient CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    String getDirectory() { return ""; }
    void setProgress(String key, int value) { }
    void setProgressStatus(String key, int value, CacheItem.CacheStatus status) { }
    void setStatus(String key, CacheItem.CacheStatus status) { }
    CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.READY; }
    void setAvailable(String key, boolean available) { }
    boolean isAvailable(String key) { return false; }
    String getFilePath(String key) { return ""; }
    String createTempPath(String key) { return ""; }
    void setTempPath(String key, String path) { }
    String getTempPath(String key) { return ""; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    boolean contains(String key) { return false; }
    void mergeFrom(AudioCacheMap other) { }
}
