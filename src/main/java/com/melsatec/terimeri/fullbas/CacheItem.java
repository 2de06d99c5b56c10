package com.melsatec.terimeri.fullbas;

import java.io.Serializable;

/**
 * SKELETON (to be written): one cached URI.
 */
public class CacheItem implements Serializable {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    static CacheItem empty() {
        return new CacheItem();
    }
}
