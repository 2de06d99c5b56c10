/*
 * Declares what a bound client can do with the cache, keyed by a string that TrackInfoRequest
 * passes as the track's location. The setters change a key's CacheItem status, progress and
 * availability. Downloads are started, fetched, cancelled or deleted by source URI. The lookups
 * report whether a key is present or cached and give its final and temporary file paths.
 */
package com.melsatec.terimeri.fullbas;

import android.app.PendingIntent;

/**
 * Calls a bound client makes on the audio cache (AudioCacheService, handed back by its ServiceBinder).
 */
public interface CacheManager {

    String getCacheDirectory();

    void setItemProgress(String key, int value);

    void setItemProgressStatus(String key, int value, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus value);

    void setItemAvailable(String key, boolean available);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedItem(String fromUri);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    void prefetchCache(String filename);
}
