/*
 * Holds one cached URI's state as package-visible fields that other classes here read and set
 * directly, and is Serializable so the whole record can go through Java serialization.
 */
package com.melsatec.terimeri.fullbas;

import java.io.Serializable;

/**
 * One cached URI: its download status and progress, whether its file is available, and where the
 * file and an unfinished download of it are kept.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    boolean available;
    int progress;
    String filePath = "";
    String tempPath = "";

    /**
     * Gives a fresh item: READY, not available, progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
