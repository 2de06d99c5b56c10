/*
 * Tests the worker services behind AudioCacheService: selectCache and ACTION_LOAD_CACHE load a
 * cache file, ACTION_SAVE_CACHE writes one, prefetchCache merges an older file, and a
 * FileDownloader DOWNLOADED broadcast updates a cache file even when that cache is not the
 * selected one. host() starts each service intent the code produced, waits until the worker stops
 * itself and idles the main looper so the worker's local broadcasts reach ear, which collects them
 * in heard. registerCache(name, null) drops a cache from memory, so only the files in app storage
 * carry state from one step to the next.
 */
package com.melsatec.terimeri.fullbas;

import static com.melsatec.terimeri.fullbas.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    /**
     * Full error action of AudioCacheUpdater, heard when a download names a cache found neither in
     * memory nor as a file.
     */
    private static final String UPDATER_ERROR =
            "com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Every service and worker built here, destroyed after each test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver ear = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(BROADCAST_SAVED);
        filter.addAction(BROADCAST_LOADED);
        filter.addAction(BROADCAST_ERROR);
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(UPDATER_ERROR);
        // Broadcasts are sent with the default category, which the filter must carry to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
    }

    // LocalBroadcastManager outlives a test: leave no receiver behind.
    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private ServiceController<AudioCacheService> newService() {
        ServiceController<AudioCacheService> service =
                Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    // Plays the host: runs each worker the code started, as the system would, until none is left.
    private void host() throws Exception {
        // Runs work already posted, such as a pending start, before the started intents are
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Builds whatever class the intent's component names, so loader, saver and updater are
            // all handled alike.
            Class<? extends Service> type = Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> worker =
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
            services.add(worker);
            // Stopping may happen on another thread, so this waits up to about 5 seconds (500 × 10
            // ms) for stopSelf, without failing if it never comes.
            for (int i = 0; (i < 500) && !shadowOf(worker.get()).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            // the saver and updater are started with startForegroundService
            if (type != AudioCacheLoader.class) {
                assertNotNull(shadowOf(worker.get()).getLastForegroundNotification());
            }
            // Delivers the broadcasts the worker posted; the loop then picks up any service it
            // started in turn.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean heard(String action) {
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    // What FileDownloader broadcasts when a download for the cache named cache is complete.
    private void downloaded(String cache, String uri, PendingIntent play) {
        // Built by hand so no network or downloader is needed; the path is "/music/" plus the name
        // from getFileName, and EXTRA_AUTOPLAY is true exactly when a PendingIntent is given.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, "/music/" + AudioCacheService.getFileName(uri))
                .putExtra("com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME", cache)
                .putExtra(EXTRA_AUTOPLAY, play != null)
                .putExtra(EXTRA_AUTOPLAY_INTENT, play));
    }

    private AudioCacheMap file(String name) throws Exception {
        // Reads the cache back by Java serialization from the app's private files, proving what
        // reached disk rather than what is in memory.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(name))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Test
    public void savedCacheIsSelectedAgainByANewService() throws Exception {
        String uri = "http://127.0.0.1:8000/job.mp3";
        ServiceController<AudioCacheService> first = newService();
        first.get().selectCache("job.dat");
        host();
        // Changes made directly in memory, which the save action below must write out.
        first.get().setItemAvailable(uri, true);
        first.get().setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        first.get().onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        host();
        assertTrue(heard(BROADCAST_SAVED));

        // as in a new process: nothing in memory
        first.destroy();
        services.remove(first);
        // Drops job.dat from memory, so the second selectCache has to load it from the file.
        AudioCacheService.registerCache("job.dat", null);
        AudioCacheService second = newService().get();
        second.selectCache("job.dat");
        host();
        assertTrue(heard(BROADCAST_LOADED));
        assertTrue(second.isItemCached(uri));
        // Both the availability and the DOWNLOADED status survived the round trip through the
        // file.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(uri).status);
    }

    @Test
    public void changedCacheIsSavedAfterTheLastDownloadAndOnlyIfChangedThen() throws Exception {
        String uri = "http://127.0.0.1:8000/rules.mp3";
        AudioCacheService service = newService().get();
        service.selectCache("rules.dat");
        host();
        downloaded("rules.dat", uri, null);
        // The asserts show the cache is saved once this last download is handled, with the item
        // marked available in the file.
        host();
        assertTrue(heard(BROADCAST_SAVED));
        assertTrue(file("rules.dat").isAvailable(uri));

        heard.clear();
        // Nothing changed since that save, so with EXTRA_ONLY_IF_CHANGED no SAVED broadcast may
        // follow.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE)
                .putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        host();
        assertFalse(heard(BROADCAST_SAVED));
    }

    @Test
    public void missingOrUnreadableCacheFileIsAnError() throws Exception {
        AudioCacheService service = newService().get();
        service.selectCache("missing.dat");
        host();
        // No file named missing.dat exists, so loading it is reported as ERROR.
        assertTrue(heard(BROADCAST_ERROR));

        heard.clear();
        // A serialized String: readable as an object but not an AudioCacheMap.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("bad.dat", 0))) {
            out.writeObject("not a cache");
        }
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "bad.dat"), 0, 1);
        host();
        assertTrue(heard(BROADCAST_ERROR));
    }

    @Test
    public void prefetchMergesAnOlderCacheDeletesItsFileAndNeverAsksAgain() throws Exception {
        String older = "http://127.0.0.1:8000/older.mp3", now = "http://127.0.0.1:8000/now.mp3";
        // An older cache holding one available item, serialized to old.dat as the saver's file
        // would be.
        AudioCacheMap old = new AudioCacheMap(DEFAULT_CAPACITY, null);
        old.setAvailable(older, true);
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("old.dat", 0))) {
            out.writeObject(old);
        }
        AudioCacheService service = newService().get();
        service.selectCache("now.dat");
        host();
        service.setItemAvailable(now, true);
        heard.clear();

        // none.dat has no file; the asserts below show it is passed over without an ERROR.
        service.prefetchCache("old.dat");
        service.prefetchCache("none.dat");
        host();
        assertTrue(heard(BROADCAST_LOADED));
        assertFalse(heard(BROADCAST_ERROR));
        assertTrue(service.isItemCached(older));
        assertTrue(service.isItemCached(now));
        File file = app.getFileStreamPath("old.dat");
        // Deletion can trail the LOADED broadcast, so the test polls for about 5 seconds.
        for (int i = 0; (i < 500) && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());

        // Both names were asked for once already, so repeating them must start no service at all.
        service.prefetchCache("old.dat");
        service.prefetchCache("none.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheUpdatesItsFileAndStillAutoplays() throws Exception {
        String uri = "http://127.0.0.1:8000/late.mp3";
        AudioCacheService service = newService().get();
        service.selectCache("left.dat");
        host();
        // The service moves on to right.dat, leaving left.dat behind.
        service.selectCache("right.dat");
        host();
        // Drops left.dat from memory, so the download can only be recorded by updating its file.
        AudioCacheService.registerCache("left.dat", null);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        downloaded("left.dat", uri, play);
        host();
        AudioCacheMap left = file("left.dat");
        assertTrue(left.isAvailable(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, left.getStatus(uri));
        // The selected cache, right.dat, is left untouched.
        assertFalse(service.containsItem(uri));
        assertTrue(heard(BROADCAST_DOWNLOADED));
        // Autoplay still fires: the PendingIntent's test.PLAY is the first global broadcast sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // a cache neither in memory nor in a file
        downloaded("gone.dat", uri, null);
        host();
        assertTrue(heard(UPDATER_ERROR));
    }
}
