/*
 * Exercises AudioCacheService end to end against a local HTTP server. CacheManager calls on the
 * bound service queue downloads, host() plays the system by running the FileDownloader intents the
 * service starts, and the receiver records every status, progress and result broadcast in events
 * under a short name. The server answers by path: /missing gives 404, .html gives text/html, /slow
 * stalls after 1000 bytes until the slow latch opens, and anything else gets the full WAV body.
 * Tests then check the event order, the cached bytes, the cache state and that no notification is
 * left behind.
 */
package com.melsatec.terimeri.fullbas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Body served for every request; the cached file is only compared with it byte for byte, so
     * just its length of 3000 and its equality matter.
     */
    private static final byte[] WAV = new byte[3000];
    /**
     * Holds the /slow handler after its first 1000 bytes; a test opens it, and tearDown always
     * counts it down so no server thread stays blocked.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Counts every request the server received, letting a test prove that a cancelled queued
     * download was never fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written during broadcast delivery and read by the test, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private CacheManager cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Start id handed to FileDownloader, incremented for each intent so every start is distinct.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(WAV, (byte) 7);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
            // The declared length is always 3000, even for the 404 reply, which still carries the
            // body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, WAV.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(WAV, 0, 1000);
                    out.flush();
                    try {
                        // Waits at most 10 seconds, so the response still finishes if no test
                        // opens the latch.
                        slow.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Ends the handler without sending the remaining 2000 bytes.
                        return;
                    }
                    out.write(WAV, 1000, WAV.length - 1000);
                } else {
                    out.write(WAV);
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        // A pool of threads keeps a stalled /slow handler from blocking other requests.
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        cache = (CacheManager) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        // Created only; Robolectric does not run started services, so host() feeds it the intents
        // the service starts.
        downloader = Robolectric.buildService(FileDownloader.class).create();

        // Broadcasts arrive with the default category, which the filter must carry to match.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                FileDownloader.BROADCAST_PROGRESS}) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the action's last dot, e.g. an action ending in .DOWNLOADED
                // is recorded as DOWNLOADED.
                String event = action.substring(action.lastIndexOf('.') + 1);
                if (action.equals(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
                    event = "status " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                } else if (action.equals(FileDownloader.BROADCAST_PROGRESS)) {
                    // the service has just shown it in its notification
                    Notification shown = shadowOf(notifications)
                            .getNotification(R.id.audio_download_notification);
                    // Progress is read from the shown notification rather than from the intent, so
                    // the event also proves the notification was updated; 1000 of 3000 bytes gives
                    // "PROGRESS 1000/3000".
                    event += " " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                events.add(event);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The autoplay PendingIntent sends a global broadcast, so "test.PLAY" is heard here and
        // recorded as "PLAY".
        app.registerReceiver(receiver, new IntentFilter("test.PLAY"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        // Frees a stalled /slow handler before the server is stopped.
        slow.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        downloader.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    // Plays the host: runs the FileDownloader intents the service started.
    private void host() {
        Intent intent;
        // Intents for any other service are drained and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                downloader.get().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for about 10 seconds (2000 × 5 ms), idling the main looper each time so posted
        // broadcasts are delivered; the final assert fails the test on a time-out.
        for (int i = 0; (i < 2000) && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void download(String uri) throws InterruptedException {
        assertTrue(cache.downloadItem(uri));
        host();
        // downloadItem only queues, so this waits until the worker has finished with the uri.
        await(() -> !service.isPendingDownload(uri));
    }

    private boolean notificationShown() {
        // True while the service is still in the foreground or any notification remains, so false
        // means both were cleared.
        return !shadowOf(service).isForegroundStopped()
                || !shadowOf(notifications).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadItemCachesTheFileThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "a.wav";
        download(uri);

        // Progress events depend on how the bytes arrive, so only the final 3000/3000 one is
        // required, and it is removed before the order is compared.
        assertTrue(events.remove("PROGRESS 3000/3000"));
        assertEquals(Arrays.asList("status QUEUED", "status DOWNLOADING", "DOWNLOADING",
                "status DOWNLOADED", "DOWNLOADED"), events);
        assertArrayEquals(WAV, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertTrue(cache.isItemCached(uri));
        assertFalse(notificationShown());

        events.clear();
        assertTrue(cache.downloadItem(uri));
        // No worker is started for a cached item; idling alone delivers its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("status READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(notificationShown());
    }

    @Test
    public void downloadIntentAutoplaysAndDeleteIntentRemovesTheFile() throws Exception {
        String uri = base + "b.wav";
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(
                        app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        host();
        // "PLAY" appears only once the PendingIntent given in EXTRA_AUTOPLAY_INTENT has been sent
        // after the download.
        await(() -> events.contains("PLAY"));
        assertTrue(new File(cache.getItemPath(uri)).exists());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        await(() -> events.contains("DELETED"));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void failedFetchesLeaveNoFileAndOfflineAnswersFalse() throws Exception {
        // A 404 reply and a reply typed text/html must both end in ERROR without leaving a file or
        // a temp file behind.
        for (String uri : new String[] {base + "missing.wav", base + "page.html"}) {
            download(uri);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(new File(cache.getItemTempPath(uri)).exists());
            assertFalse(cache.isItemCached(uri));
        }
        assertEquals(2, Collections.frequency(events, "ERROR"));
        assertFalse(notificationShown());

        // With no active network, downloadItem must refuse at once and start nothing that shows a
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(base + "c.wav"));
        assertFalse(notificationShown());
    }

    @Test
    public void cancelStopsARunningDownloadAndSkipsAQueuedOne() throws Exception {
        String running = base + "slow.wav";
        String queued = base + "d.wav";
        assertTrue(cache.downloadItem(running));
        assertTrue(cache.downloadItem(queued));
        host();
        // slow.wav has sent 1000 bytes and is stalled, so the cancel reaches it mid-transfer while
        // d.wav is still queued.
        await(() -> events.contains("PROGRESS 1000/3000"));

        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        host();
        // Lets the stalled handler finish so the worker sees the end of its stream.
        slow.countDown();
        await(() -> !service.isPendingDownload(running) && !service.isPendingDownload(queued));

        for (String uri : new String[] {running, queued}) {
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(new File(cache.getItemTempPath(uri)).exists());
        }
        // Only slow.wav reached the server: the queued download was skipped, not fetched.
        assertEquals(1, requests.get());
        assertFalse(notificationShown());
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedFile() throws Exception {
        // The cache name depends on the server's port, so it varies between runs.
        String name = "lru" + base.hashCode();
        // A capacity of 2 makes the third download overflow the cache.
        AudioCacheService.registerCache(name, new AudioCacheMap(2, null));
        service.selectCache(name);
        String first = base + "e.wav";
        String second = base + "f.wav";
        download(first);
        download(second);
        // Touching first here leaves second as the least recently used entry, which the asserts
        // below expect to be dropped when g.wav arrives.
        assertTrue(cache.isItemCached(first));

        download(base + "g.wav");
        // The eviction is reported by a DELETED broadcast, which may come after the download
        // itself ends.
        await(() -> events.contains("DELETED"));
        assertFalse(new File(cache.getItemPath(second)).exists());
        assertFalse(cache.containsItem(second));
        assertTrue(new File(cache.getItemPath(first)).exists());
    }
}
