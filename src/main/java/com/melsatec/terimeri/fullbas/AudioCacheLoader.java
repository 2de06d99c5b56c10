/*
 * Background worker that loads a serialized AudioCacheMap from a private app file, registers it
 * with AudioCacheService and reports the outcome by local broadcast. IntentService runs
 * onHandleIntent on one worker thread, one request at a time, so loads queue behind each other.
 * read is also used by AudioCacheUpdater when no cache is registered under a name.
 */
package com.melsatec.terimeri.fullbas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache kept in the app's private file EXTRA_FILENAME and registers it under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename
 * and EXTRA_MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads a cache from the app's private file filename. Shared with AudioCacheUpdater.
    static AudioCacheMap read(Context context, String filename)
            throws IOException, ClassNotFoundException {
        // try-with-resources closes the stream on every path. A file holding another type fails
        // the cast with ClassCastException, which onHandleIntent reports as ERROR.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR so that any path that never reaches an assignment broadcasts ERROR,
        // including a registerCache that throws.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file gets its own result. This catch must stay before the Exception one,
            // since FileNotFoundException is itself an Exception.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // unreadable file, or not a cache: reported as ERROR
        }
        // The action ends in the result, for example ...AudioCacheLoader.broadcast.LOADED.
        // EXTRA_MERGE_AND_DELETE is echoed, and is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(
                        AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
