/*
 * The constructor chooses the source once, start runs read on a new thread, and every outcome is
 * posted through a main-looper Handler. Exactly one callback fires per run: onTrackInfo, or
 * onError with the source and a code. The retriever is released whichever way read ends.
 */
package com.melsatec.terimeri.fullbas;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one track's tags with MediaMetadataRetriever on a worker thread, from the cached file when
 * the cache holds the track, else from its location, and hands the result to its listener on the
 * main thread.
 */
class TrackInfoRequest {

    // Error codes: -1 the source can't be read (setDataSource fails), -3 reading its tags failed.
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_READING = -3;

    interface DownloadListener {
        void onTrackInfo(TrackInfo info);

        // message: the file or URL that could not be read
        void onError(String message, int errorCode);
    }

    private final String source;
    private final DownloadListener listener;
    /**
     * Bound to the main looper whichever thread builds the request, so the listener always runs
     * there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackInfoRequest(CacheManager cacheManager, AudioItem item, DownloadListener listener) {
        // With a null cacheManager, or an uncached track, the track's location is read directly.
        this.source = ((cacheManager != null) && cacheManager.isItemCached(item.location))
                ? cacheManager.getItemPath(item.location) : item.location;
        this.listener = listener;
    }

    void start() {
        new Thread(this::read, "TrackInfoRequest").start();
    }

    private void read() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // A leading slash is taken as a local file path; anything else is opened as a URI
                // with no extra request headers.
                if (source.startsWith("/")) {
                    retriever.setDataSource(source);
                } else {
                    retriever.setDataSource(source, new HashMap<String, String>());
                }
            } catch (RuntimeException e) {
                // The outer finally still releases the retriever after this early return.
                mainHandler.post(() -> listener.onError(source, ERROR_UNREADABLE));
                return;
            }
            TrackDetails details = new TrackDetails(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            final TrackInfo info = new TrackInfo(details.isEmpty() ? null : details);
            mainHandler.post(() -> listener.onTrackInfo(info));
        } catch (RuntimeException e) {
            // A failure while extracting, after setDataSource succeeded, is reported with
            // ERROR_READING.
            mainHandler.post(() -> listener.onError(source, ERROR_READING));
        } finally {
            try {
                // Any failure to release is ignored, because the result has already been posted.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to read from it
            }
        }
    }
}
