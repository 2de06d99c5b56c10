/*
 * Works a queue of download intents on IntentService's single worker thread. onStartCommand runs
 * on the main thread and marks cancels in the shared cancelled set at once. onHandleIntent then
 * skips marked or already present targets, streams the rest through fetch, and renames the
 * finished file into place. fetch polls the same set between reads, which is how a cancel reaches
 * a running transfer. newBroadcast copies the request's URI, path and cache filename into every
 * outcome, so receivers can match broadcasts to downloads.
 */
package com.melsatec.terimeri.fullbas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URI at a time into the cache (AudioCacheService.startDownload queues them). The
 * file is written to AudioCacheMap.tempPathFor(TO_PATH) and renamed to TO_PATH only when
 * complete; on failure or cancel no file is left. Each step is a local broadcast.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent needs only EXTRA_FROM_URI; it names the URI whose download should stop.
     */
    public static final String ACTION_CANCEL =
            "com.melsatec.terimeri.fullbas.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING =
            "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES =
            "com.melsatec.terimeri.fullbas.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.melsatec.terimeri.fullbas.extra.TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER =
            "com.melsatec.terimeri.fullbas.extra.ACCEPT_HEADER";
    /**
     * Nothing here reads this for the download itself; newBroadcast only echoes it back to
     * receivers.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_OVERWRITE =
            "com.melsatec.terimeri.fullbas.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.melsatec.terimeri.fullbas.extra.UNACCEPTABLE_MIME_TYPES";

    // URIs to cancel: a running download of one stops at its next read, a queued one is skipped
    // when it comes up. A CANCEL is queued behind the downloads it targets, so it drops its URI
    // when dequeued.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name given to the superclass names the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here: queued intents run one at a time, so a cancel waiting in the queue
     * would only run after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the URI is marked at once while a download may
        // already be reading.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        // Every intent is passed on, cancels included, so IntentService still queues it and stops
        // itself when the queue is empty; the queued cancel later clears its own mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // By the time a cancel reaches the worker, any download it targeted has already run and
        // used up the mark. Removing it here keeps a mark with no matching download from skipping
        // a later request for the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without both a source and a target is dropped with no broadcast at all.
        if ((from == null) || (toPath == null)) {
            return;
        }
        // This catches a cancel that arrived while the request was still waiting in the queue. The
        // request is skipped and the mark is consumed, so a later request for the same URI runs.
        if (cancelled.remove(from)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        final File toFile = new File(toPath);
        // Without overwrite a complete file already there is taken as the download.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        // DOWNLOADING is sent only once a transfer will really be tried.
        broadcast(BROADCAST_DOWNLOADING, intent);
        // Writing to a separate temporary path means toPath exists only when a file is complete.
        // Without it, the exists check above could accept a partial file as done.
        final File tempFile = new File(AudioCacheMap.tempPathFor(toPath));
        String error;
        try {
            error = fetch(intent, from, tempFile);
        } catch (Exception e) {
            // Any exception, from the network or the file, ends up as its toString text instead of
            // escaping the worker thread.
            error = e.toString();
        }
        // Cancel is checked before the result, because fetch returns null when a transfer of
        // unknown length stops early. Otherwise a cancelled download could be renamed as if
        // complete. The check also consumes the mark.
        if (cancelled.remove(from)) {
            tempFile.delete();
            broadcast(BROADCAST_CANCELLED, intent);
        } else if ((error == null) && tempFile.renameTo(toFile)) {
            broadcastDownloaded(intent);
        } else {
            tempFile.delete();
            broadcastError(intent, (error != null) ? error : "Unable to write " + toPath);
        }
    }

    // Writes the URI's content to tempFile; returns an error message when the response is
    // refused, null otherwise (also when cancelled: the caller checks that).
    private String fetch(Intent intent, String from, File tempFile) throws IOException {
        // Only http and https URLs give an HttpURLConnection; any other scheme makes this cast
        // throw, and onHandleIntent reports that as the error text.
        HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status outside 200 to 299 is refused before
            // the body is read, e.g. a 404 gives "HTTP 404 " followed by the URI.
            int code = conn.getResponseCode();
            if ((code < 200) || (code > 299)) {
                return "HTTP " + code + " " + from;
            }
            String type = conn.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The check needs both a Content-Type from the server and a refused list in the
            // request; without either, the body is accepted.
            if ((type != null) && (refused != null)) {
                // "text/html; charset=utf-8" is text/html
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(mimeType)) {
                    return "Unacceptable content type " + mimeType + " " + from;
                }
            }
            // getContentLength gives -1 when no length is sent or it exceeds an int, so total is
            // then not positive.
            long total = conn.getContentLength();
            // one PROGRESS per percent, or per 64 KiB when the length is not known
            long step = (total > 0) ? Math.max(total / 100, 1) : 65536;
            // Example: with a total of 1,000,000 the step is 10,000, so with 8192-byte reads a
            // PROGRESS goes out every second or third read. With a 50-byte total, max keeps the
            // step at 1.
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                int count;
                // The mark is tested before each read, so a cancel stops the copy within one 8 KiB
                // buffer. The mark is left in place for onHandleIntent to find.
                while (!cancelled.contains(from) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // done == total forces a final full-length PROGRESS even when the last chunk
                    // is smaller than the step; with an unknown length total is -1, so this never
                    // matches.
                    if ((done - reported >= step) || (done == total)) {
                        reported = done;
                        Intent progress = newBroadcast(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A stream that ends short of the announced length is an error, while with an unknown
            // length any amount counts as complete. A cancelled transfer also lands here short,
            // but onHandleIntent ignores this message because it checks the cancel first.
            if ((total > 0) && (done < total)) {
                return "Incomplete download " + from;
            }
            return null;
        } finally {
            // Runs on every path, including the early refusals above.
            conn.disconnect();
        }
    }

    // The broadcast of a step, naming the download as the request did.
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent's categories must all appear in a receiver's IntentFilter, so receivers of
        // these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied from the request as they are, so a value the request lacked is null in
        // the broadcast.
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    // DOWNLOADED hands back the autoplay extras, so the file is played once it is there.
    private void broadcastDownloaded(Intent request) {
        // This is also sent when an existing file is accepted without downloading, so autoplay
        // works for targets that are already cached.
        Intent intent = newBroadcast(BROADCAST_DOWNLOADED, request);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent =
                request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * message is fetch's HTTP, content-type or incomplete text, an exception's toString, or the
     * write-failure text.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
