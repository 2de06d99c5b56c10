/*
 * Foreground worker that marks one key as downloaded and available in a named cache, then writes
 * that cache back to its file. It prefers the cache registered with AudioCacheService and falls
 * back to reading the file through AudioCacheLoader.read. The copy read that way is not registered
 * and has no status listener. Foreground handling and write come from AudioCacheSaver.
 */
package com.melsatec.terimeri.fullbas;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded and available in the cache AUDIO_CACHE_FILENAME
 * (the registered one, else the one read from its file) and saves that cache. Broadcasts SAVED
 * with the request's extras (KEY, PATH, autoplay) handed back, or ERROR with KEY. Started with
 * startForegroundService, so it runs in the foreground until it is done.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String EXTRA_KEY = "com.melsatec.terimeri.fullbas.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.melsatec.terimeri.fullbas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            // Any other action ends here with no broadcast at all.
            return;
        }
        final String filename =
                intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_KEY);
        // Prepared as the ERROR result so every exception below falls through to it; it carries
        // only KEY.
        Intent result = new Intent("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.ERROR")
                .putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            // On a key not yet in the cache, obtain creates the entry and may evict the eldest
            // one. On the registered cache, setStatus then notifies its statusListener.
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            write(this, filename, cache);
            // putExtras copies every extra of the request, so the caller gets back whatever it
            // sent.
            result = new Intent("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.SAVED")
                    .putExtras(intent);
        } catch (Exception e) {
            // no such cache, or its file can't be read or written: reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
