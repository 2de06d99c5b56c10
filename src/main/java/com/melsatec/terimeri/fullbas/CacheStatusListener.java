/*
 * Single callback that takes the changed item's key and its new status.
 */
package com.melsatec.terimeri.fullbas;

/**
 * Told when an item of an AudioCacheMap changes status.
 */
public interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
