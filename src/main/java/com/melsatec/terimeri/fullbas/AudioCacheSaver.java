/*
 * Foreground worker that serializes a registered AudioCacheMap to its private file and broadcasts
 * the outcome. onStartCommand puts the service in the foreground for each queued request,
 * onHandleIntent writes on the IntentService worker thread, and onDestroy leaves the foreground
 * once IntentService stops after the last request. The static startForeground and write helpers
 * are shared with AudioCacheUpdater, which extends this class and so inherits the foreground
 * handling.
 */
package com.melsatec.terimeri.fullbas;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under EXTRA_FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, and broadcasts SAVED or ERROR with the filename. Started with
 * startForegroundService, so it runs in the foreground until it is done.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Prefix of the result actions, completed with SAVED or ERROR.
     */
    private static final String BROADCAST =
            "com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its worker thread, as AudioCacheUpdater does.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    // Puts a worker in the foreground, on the channel AudioCacheService uses (made here too,
    // should the worker run first).
    static void startForeground(Service service) {
        // Notification channels exist only from Android O on. Creating a channel whose id already
        // exists does not add a second one, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("audio_cache",
                            service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Its own id: leaving the foreground must not remove the download notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    // Writes a cache to the app's private file filename. Shared with AudioCacheUpdater.
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. writeObject enters the cache's
        // synchronized writeObject, so concurrent setters on that cache wait until the write ends.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(cache);
        }
    }

    // Every startForegroundService must be answered by startForeground, also when running;
    // AudioCacheUpdater, started the same way, inherits this.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the foreground notification shown by startForeground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a cache that is already registered is saved. An unknown filename yields null and is
        // reported as ERROR without touching the file.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // The filename is echoed on both results so a receiver can match the result to its
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
