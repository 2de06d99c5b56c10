/*
 * Runs a service that keeps one active AudioCacheMap of downloaded audio items, keyed by source
 * URI. It coordinates the AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater
 * services: it starts each with an intent and follows its progress through the local broadcasts
 * caught by four inner receivers. Requests come either through the CacheManager methods on a bound
 * instance or as actions handled in onStartCommand. Status changes in the active map pass through
 * statusListener, which stamps lastChangeTime and rebroadcasts them. A static registry maps cache
 * filenames to in-memory maps, and savingFilename and loadingFilename filter out replies that
 * belong to other requests. While downloads run the service stays in the foreground; when the last
 * one ends it saves the cache if it changed and removes the notification.
 */
package com.melsatec.terimeri.fullbas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheManager method below delegates to currentCache and falls back to a neutral value (an
 * empty string, false or CacheItem.empty()) when currentCache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

    // broadcast intent action: items change status here
    public static final String BROADCAST_STATUS_CHANGE =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.STATUS_CHANGE";
    // broadcast intent action: a cache has been loaded from file
    public static final String BROADCAST_LOADED =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.LOADED";
    // broadcast intent action: the cache has been saved to file
    public static final String BROADCAST_SAVED =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.SAVED";
    // broadcast intent action: a file download has started
    public static final String BROADCAST_DOWNLOADING =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.DOWNLOADING";
    // broadcast intent action: a file download has completed
    public static final String BROADCAST_DOWNLOADED =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.DOWNLOADED";
    // broadcast intent action: a file was already in the cache directory
    // so no download needed
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.ALREADY_IN_CACHE";
    // broadcast intent action: the file has been deleted from the cache
    public static final String BROADCAST_DELETED =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.DELETED";
    // broadcast intent action: loading or saving of a cache has been cancelled
    public static final String BROADCAST_CANCELLED =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.CANCELLED";
    // broadcast intent action: an error occurred
    public static final String BROADCAST_ERROR =
            "com.melsatec.terimeri.fullbas.AudioCache.broadcast.ERROR";

    // broadcast extra: detailed error message
    public static final String EXTRA_ERROR_MESSAGE =
            "com.melsatec.terimeri.fullbas.extra.ERROR_MESSAGE";
    // broadcast extra: filename for persisting the cache
    public static final String EXTRA_FILENAME =
            "com.melsatec.terimeri.fullbas.extra.FILENAME";
    // broadcast extra: additional information about the item
    // which status is changing
    public static final String EXTRA_FILE =
            "com.melsatec.terimeri.fullbas.extra.FILE";
    // broadcast extra: additional information about cached item status
    public static final String EXTRA_STATUS =
            "com.melsatec.terimeri.fullbas.extra.STATUS";
    // broadcast extra: source of file transfer
    public static final String EXTRA_FROM_URI =
            "com.melsatec.terimeri.fullbas.extra.FROM_URI";
    // broadcast extra: destination of file transfer
    public static final String EXTRA_TO_PATH =
            "com.melsatec.terimeri.fullbas.extra.TO_PATH";

    // intent action: start of service
    public static final String ACTION_START =
            "com.melsatec.terimeri.fullbas.AudioCache.action.START";
    // action: loads a persisted cache
    public static final String ACTION_LOAD_CACHE =
            "com.melsatec.terimeri.fullbas.AudioCache.action.LOAD_CACHE";
    // action: saves the current cache to file
    public static final String ACTION_SAVE_CACHE =
            "com.melsatec.terimeri.fullbas.AudioCache.action.SAVE_CACHE";
    // action: updates a member of the cache
    public static final String ACTION_SET_ITEM =
            "com.melsatec.terimeri.fullbas.AudioCache.action.SET_ITEM";
    // action: downloads source URI to the cache
    public static final String ACTION_DOWNLOAD =
            "com.melsatec.terimeri.fullbas.AudioCache.action.DOWNLOAD";
    // action: deletes a URI from the cache
    public static final String ACTION_DELETE =
            "com.melsatec.terimeri.fullbas.AudioCache.action.DELETE";

    // intent extra for AudioCacheLoader: merges the loaded cache with
    // the current one then removes the loaded cache file
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.melsatec.terimeri.fullbas.extra.MERGE_AND_DELETE";
    // intent extra, input for ACTION_SAVE_CACHE: saves only if the cache has
    // changed since last save; if not specified, the cache is always saved
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.melsatec.terimeri.fullbas.extra.ONLY_IF_CHANGED";
    // intent extra, input for ACTION_DOWNLOAD: the downloaded file is played
    // automatically as soon as it is available
    public static final String EXTRA_AUTOPLAY =
            "com.melsatec.terimeri.fullbas.extra.AUTOPLAY";
    // intent extra, input for ACTION_DOWNLOAD: the intent to start to play
    // an audio file after it has been downloaded
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.melsatec.terimeri.fullbas.extra.AUTOPLAY_INTENT";
    // intent extra, input/output: timestamp of intent creation
    public static final String EXTRA_TIMESTAMP =
            "com.melsatec.terimeri.fullbas.extra.TIMESTAMP";

    // default capacity of cache
    public static final int DEFAULT_CAPACITY = 1024;
    // shared preferences for storing not found cache filenames
    private static final String PREFS_FILENAME = "AudioCacheService";
    // shared preferences key prefix for the notfound marker for audio cache
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    // current cache filename
    private String currentCacheName = "";
    // filename to be loaded after saving is done
    private String pendingCacheName = "";
    // filename of currently saving cache; used by AudioCacheSaverReceiver to
    // discard broadcasts of other saves
    private String savingFilename;
    // filename of currently loading cache; used by AudioCacheLoaderReceiver to
    // discard broadcasts of other loads
    private String loadingFilename;
    // cached cache objects, identified by filenames they have been persisted to
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Obtained in onCreate; progress updates are posted through it under the same id used by
     * startForeground, so they replace the foreground notification in place instead of adding a
     * second one.
     */
    private NotificationManager notificationManager;
    /**
     * Incremented by each download that startDownload queues and decremented by
     * decrementActiveDownloads when a tracked download ends; when it reaches zero the cache is
     * saved if it changed and the service leaves the foreground.
     */
    private int activeDownloadCount;
    // source URIs of downloads in progress
    private Set<String> pendingDownloads;
    // time of last change of the cache, such as a status change
    private long lastChangeTime;
    // time of last save to local file
    private long lastSaveTime;

    /**
     * Built once, lazily, and reused, so settings made for one notification (content text,
     * progress) stay on the builder and carry into the next build unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created and registered in onCreate only when null, and unregistered and set back to null in
     * onDestroy; the three receivers below follow the same pattern.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, it receives each status change after the local broadcast for that change has
     * been sent.
     */
    private CacheStatusListener listener;
    // sends and receives the local broadcasts
    LocalBroadcastManager localBroadcastManager;

    // callback for deletion of cache elements
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
            new AudioCacheMap.CacheDeleteCallback() {
                // Called by AudioCacheMap with the result of a file deletion: success becomes
                // BROADCAST_DELETED with the key and path, failure becomes BROADCAST_ERROR with a
                // localized message naming the path.
                @Override
                public final void onDelete(String key, String filePath,
                                     boolean isSuccess) {
                    if (isSuccess) {
                        broadcastDeleted(key, filePath);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file,
                                        filePath));
                    }
                }
            };

    // current active audio cache
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    /**
     * currentCache is built in its field initializer before this listener is assigned to it, so
     * onCreate attaches the listener afterwards; activateCache and removeCache attach it again to
     * any map they make active.
     */
    private CacheStatusListener statusListener =
            new CacheStatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
                    // Any status change marks the cache dirty: hasChangedSinceSave compares this
                    // time with lastSaveTime, and saveIfChanged uses that to decide whether to
                    // save.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is sent as the enum constant's name string, not as the enum value
                    // itself.
                    intent.putExtra(AudioCacheService.EXTRA_STATUS,
                            newStatus.name());
                    intent.putExtra(AudioCacheService.EXTRA_FILE, key);
                    // The local broadcast goes out first, then the optional direct listener is
                    // told.
                    localBroadcastManager.sendBroadcast(intent);

                    if (listener != null) {
                        listener.onStatusChanged(key, newStatus);
                    }
                }
            };

    /**
     * Package-level access to the capacity used for every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Increments active download count and shows the notification.
     * @param notification notification to put to foreground
     */
    private void startDownloadForeground(Notification notification) {
        // The count is raised before the notification is shown; decrementActiveDownloads undoes it
        // when the download ends.
        activeDownloadCount++;

        // All downloads share this one notification id, so a second download updates the existing
        // foreground notification instead of adding another.
        startForeground(R.id.audio_download_notification,
                notification);
    }

    /**
     * Extracts file name from a path string.
     * @param path path to file
     * @return just the file name without the folder path
     */
    static final String getFileName(String path) {
        // A null path gives an empty name rather than an exception.
        if (path == null) {
            return "";
        }
        // The backslash is searched only when there is no forward slash, e.g. "dir/sub/track.mp3"
        // gives "track.mp3", "C:\\music\\x.mp3" gives "x.mp3", and "x.mp3" comes back unchanged.
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path;
    }

    /**
     * Caches created cache objects so they can be reused later.
     * @param name filename to which the cache is persisted
     * @param cache AudioCacheMap instance
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        // Null or empty names are ignored, so a cache with no name is never put in the registry.
        if ((name == null) || (name.length() <= 0)) {
            return;
        }
        // The static registry is created on first use as a ConcurrentHashMap, so it can be read
        // and written from several threads without outside locking.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null) {
            return;
        }
        // Passing a null cache removes the name from the registry instead of storing null.
        if (cache != null) {
            cacheRegistry.put(name, cache);
        } else {
            cacheRegistry.remove(name);
        }
    }

    /**
     * Gets back the previously saved cache object which was persisted to a file.
     * @param name filename of persisted cache object
     * @return cache object which was previously saved to file
     */
    public static AudioCacheMap getCache(String name) {
        // Null or empty names return null without consulting the registry.
        if ((name == null) || (name.length() <= 0)) {
            return null;
        }
        // Returns null both when nothing has been registered yet and when the name is unknown.
        return (cacheRegistry != null)?cacheRegistry.get(name):null;
    }

    /**
     * Sets a flag for not found cache filename. Used for preventing further
     * request of filenames which are already known not to be found in the
     * application data files folder.
     * @param context context of application
     * @param name filename to mark in SharedPreferences
     */
    private static void markNotFound(Context context, String name) {
        // An empty or null name writes nothing.
        if ((name == null) || (name.length() <= 0)) {
            return;
        }
        // Markers live in their own private preferences file, separate from other app settings.
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILENAME,
                        Context.MODE_PRIVATE);
        //Context.MODE_PRIVATE is the default operation.
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit == null) {
            return;
        }
        // The key is the prefix plus the cache filename, e.g. "cache.dat" becomes
        // "notfound_cache.dat"; prefetchCache reads the same key.
        final String notfoundIndicator = PREFS_NOTFOUND_PREFIX + name;
        prefsEdit.putBoolean(notfoundIndicator, true);
        // apply() commits in memory at once and writes to disk in the background, so nothing here
        // waits for storage.
        prefsEdit.apply();
    }

	// Initiates a save of a cache to local file
    private void saveCache(String filename, AudioCacheMap cache) {
        // Nothing is started for a missing filename or cache; no broadcast reports the skipped
        // save.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cache == null) {
            return;
        }
        // A save already running for this same filename makes this request a no-op; it is not
        // queued for later.
        if (filename.equals(this.savingFilename)) {
            return;
        } else {
            final Intent saverIntent = new Intent(this,
                    AudioCacheSaver.class);
            // The map is registered before the saver starts, so it can be reached through getCache
            // under the filename carried in the intent.
            registerCache(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            // Set before the start so that AudioCacheSaverReceiver accepts only the reply for this
            // filename.
            this.savingFilename = filename;
            // The saver is started as a foreground service, so it can run while the app is in the
            // background on newer Android versions.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

	// Sets a cache which is in memory as the current active cache
    private void activateCache(String filename, boolean merge) {
        // Looks in the static registry first; only a map already in memory can be switched to at
        // once.
        AudioCacheMap cache = getCache(filename);
        // With no map in memory, an empty map becomes active right away and the file load runs
        // asynchronously; when the loader reports LOADED for this name, the loader receiver calls
        // activateCache again and this time the else branch is taken.
        if (cache == null) { // if not in memory
            // create a new cache from scratch and load
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else { // cache is already loaded
            // reset callback
            cache.deleteCallback = deleteCallback;
            // reset listener
            cache.statusListener = statusListener;
            // When merge is true, the items of the outgoing map are copied into the incoming one,
            // so downloads recorded in the outgoing map are not lost by the switch.
            if (merge && (currentCache != null) && (cache != currentCache)) {
                // merge current cache into loaded one
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is updated in both branches, so later saves and download tags use the new
        // filename.
        currentCacheName = filename;
    }

    // Takes over a loaded cache as the current one, merging the current
    // items into it, then deletes its file
    private boolean removeCache(String filename) {
        // The active cache's own name is refused, so its file is never deleted here.
        if ((filename == null) || (filename.length() <= 0) ||
                (filename.equals(currentCacheName))) {
            return false;
        }
        // Only a map the loader has already put in the registry can be taken over; otherwise
        // nothing changes and false is returned.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            return false;
        }
        // save items in current usable cache into saved cache
        if (cache != null) {
            // The loaded map takes over this service's callbacks, so its deletions and status
            // changes are reported here.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;
            if ((cache != currentCache) && (currentCache != null)) {
                // merge current cache into loaded one
                cache.mergeFrom(currentCache);
            }
            // The loaded map becomes active but is registered under the current name, not its own.
            // For example, with active "a" and prefetched "b", b's map receives a's items, becomes
            // the map for "a", and "b" then loses its file and registry entry.
            currentCache = cache;
            registerCache(currentCacheName, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where
        // cache files are persisted.
        File file = getFileStreamPath(filename);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            // The file is deleted in the background and the result is not used.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onDeleted(boolean isSuccess) {
                }
            }).execute(filePath);
        }
        // Marking the name as not found makes later prefetchCache calls for it skip the loader.
        markNotFound(this, filename);
        // drop from cache registry
        if ((filename != null) && (filename.length() > 0) &&
                (cacheRegistry != null)) {
            // Removing the entry leaves the merged map reachable only under the current name.
            cacheRegistry.remove(filename);
        }
        return true;
    }

	// Checks if cache needs saving to local file and initiates the save
    private void saveIfChanged() {
        // A save starts only when a status change came after the last confirmed save.
        if (this.hasChangedSinceSave()) {
            saveCache(currentCacheName, currentCache);
        }
    }

	// Sends an intent to broadcast
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Reports a download request that was satisfied by a file already on disk, with the same
        // URI and path extras as BROADCAST_DOWNLOADED.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

	// Starts an intent to load a cache from local file
    final void loadCache(String filename) {
        // Null or empty names start no load.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        // A load already running for this name makes this call a no-op; loadingFilename is cleared
        // only by the loader receiver when the reply arrives.
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        final Intent loaderIntent = new Intent(this,
                AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        // Set before the start so the loader receiver can match cancellation and error replies to
        // this request.
        this.loadingFilename = filename;
        // Unlike the saver, the loader is started as a plain service.
        startService(loaderIntent);
        // A requested pending load counts as handled once its load has started.
        if (filename.equals(pendingCacheName)) {
            // pending cache has been loaded now
            pendingCacheName = "";
        }
    }

    /**
     * Returns the active map's directory, or an empty string when no map is active.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Progress, status and availability setters all go to the active map and are silently dropped
     * when no map is active; status setters may fire statusListener.
     */
    @Override
    public final void setItemProgress(String key, int value) {
        if (currentCache != null) {
            currentCache.setProgress(key, value);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int value,
                                            CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, value, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus value) {
        if (currentCache != null) {
            currentCache.setStatus(key, value);
        }
    }

    @Override
    public final void setItemAvailable(String key, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(key, available);
        }
    }

	// Initiates a download of a file to cache by making call to FileDownloader
    @Override
    public final boolean startDownload(String fromUri, final boolean overwrite, final boolean autoplay,final PendingIntent autoplayIntent) {
        // A URI already in the pending set reports success without touching its status or starting
        // a second download.
        if (isPendingDownload(fromUri)) {
            // if already queued for download, report success
            return true;
        }

        // Stays false when no map is active, the URI is null or empty, or there is no network.
        boolean inProgress = false;
		// cache available; checks if URL is valid
        if ((currentCache != null) && (fromUri != null) &&
                (fromUri.length() > 0)) {
            // An existing entry is reused only when overwrite is off, the map marks it available
            // and the file is really on disk; if the file is gone, a new download starts below.
            if ((!overwrite) && (currentCache.isAvailable(fromUri))) {
                String toPath = currentCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // The status change fires statusListener before the already-in-cache broadcast
                    // goes out.
                    currentCache.setStatus(fromUri,
                            CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Offline requests return false and leave the item's status as it was.
            if (NetworkChecker.isConnected()) {
                // QUEUED is set before the downloader starts, which is also what lets
                // cancelDownload act on the item.
                currentCache.setStatus(fromUri,
                        CacheItem.CacheStatus.QUEUED);
                // The cache directory is created if missing; the result of mkdirs is not checked.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // A temporary path is recorded on the item, while the destination sent to
                // FileDownloader is the item's final file path.
                String toPath = currentCache.createTempPath(fromUri);
                currentCache.setTempPath(fromUri, toPath);
                final Intent intent = new Intent(this,
                        FileDownloader.class);
                // source of download
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                // destination of download
                intent.putExtra(EXTRA_TO_PATH,
                        currentCache.getFilePath(fromUri));
                // filter accepted resources
                intent.putExtra("com.melsatec.terimeri.fullbas.extra.ACCEPT_HEADER",
                        "audio/*");
                // Autoplay travels with the download so that the DOWNLOADED broadcast can fire the
                // PendingIntent.
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // this service's cache where it can put resulting file
                intent.putExtra("com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME",
                        currentCacheName);
                // The extras carry the active cache's name, which FileDownloaderReceiver compares
                // with currentCacheName to decide whether replies belong to this cache.
                intent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                // The PendingIntent is attached only when given; a receiver then finds no intent
                // and does not autoplay.
                if (autoplayIntent != null) {
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // overwrite an existing file only when asked to
                intent.putExtra("com.melsatec.terimeri.fullbas.extra.OVERWRITE", overwrite);
                // The list is sent to FileDownloader as MIME types to reject.
                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<String>();
                // html indicates wrong content
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.melsatec.terimeri.fullbas.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // starts a queued download
                startService(intent);
                // run in foreground while downloading
                startDownloadForeground(getNotificationBuilder()
                        .setContentText("").build());
                // Recorded after the downloader starts; the replies from FileDownloader or
                // AudioCacheUpdater remove it and call decrementActiveDownloads.
                addPendingDownload(fromUri);
                inProgress = true;
            }
        }
        // True means the download was queued; it says nothing about whether it will succeed.
        return inProgress;
    }

	/**
     * Initiates a download of a file to cache by making call to FileDownloader.
     * @param fromUri URI to file which is to be downloaded to cache
     * @return true if the item is available in cache or the download has
     * successfully been queued
     * @see AudioCacheService#startDownload(String, boolean, boolean, PendingIntent)
     */
    @Override
    public final boolean downloadItem(String fromUri) {
        // Shorthand for a download that never overwrites and never autoplays.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) &&
                (fromUri.length() > 0)) {
            // A cancel is sent only for items in QUEUED or DOWNLOADING status; items in any other
            // status are left alone.
            CacheItem.CacheStatus status =
                    currentCache.getStatus(fromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) ||
                    (status == CacheItem.CacheStatus.DOWNLOADING)) {
                // An explicit intent with the cancel action, carrying the URI and the same cache
                // filename extra that startDownload sets, so the reply can be matched to this
                // cache.
                Intent intent = new Intent(
                        "com.melsatec.terimeri.fullbas.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI,
                        fromUri);
                intent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                intent.putExtra("com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME",
                        currentCacheName);
                startService(intent);
            }
        }
    }

	// Initiates a delete of an audio file from local cache
    @Override
    public final boolean deleteCachedItem(final String fromUri) {
        // Null or empty URIs, and a missing active map, return false.
        if ((currentCache != null) && (fromUri != null) &&
                (fromUri.length() > 0)) {
            // A delete also needs a connection: it returns false when NetworkChecker reports none,
            // before the item is looked at.
            if (!NetworkChecker.isConnected()) {
                return false;
            }
            // Any available item returns true; for a file that exists, the actual removal finishes
            // later in the callback, so true means the delete was started.
            if (currentCache.isAvailable(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The file is deleted in the background; on success the item is marked
                        // unavailable and reset to READY before BROADCAST_DELETED goes out, on
                        // failure only an error is broadcast.
                        FileDeleteTask task =
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean isSuccess) {
                                        if (isSuccess) {
                                            // remove from cache
                                            currentCache.setAvailable(
                                                    fromUri, false);
                                            // now cache returns false for fromUri
                                            currentCache.setStatus(
                                                    fromUri,
                                                    CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(
                                                    fromUri,
                                                    getString(R.string.unable_to_delete_file,
                                                            filePath));
                                        }
                                    }
                                });
                        task.execute(filePath);
                    } else {
                        // already deleted
                        currentCache.setAvailable(fromUri, false);
                        // A file that is already missing on disk is treated as deleted at once,
                        // without a broadcast.
                        currentCache.setStatus(fromUri,
                                CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Without an active map, an empty item is returned instead of null.
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        // Reports whether the active map has an entry for the key, which does not imply its file
        // is downloaded.
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isItemCached(String key) {
        // Uses the map's availability flag rather than checking the file on disk.
        if (currentCache != null) {
            return currentCache.isAvailable(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String key) {
        // The final path inside the cache, or an empty string when no map is active.
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemTempPath(String key) {
        // The temporary path recorded by startDownload, or an empty string when no map is active.
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final void prefetchCache(String filename) {
        // The filename must not be null, since its length is read without a check; an empty name
        // does nothing.
        boolean skip = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                    Context.MODE_PRIVATE);
            // Context.MODE_PRIVATE is the default operation.
            if (prefs != null) {
                String notfoundIndicator = PREFS_NOTFOUND_PREFIX +
                        filename;
                // A name that an earlier prefetch marked as not found is skipped, so no load is
                // tried for it again.
                boolean notFound = prefs.getBoolean(notfoundIndicator, false);
                if (notFound) {
                    skip = true;
                }
            }
            // The active cache's own name is never prefetched; a prefetch does not set
            // loadingFilename, so it does not block a later loadCache of the same name.
            if (!skip && !filename.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                // MERGE_AND_DELETE sends the loader's LOADED reply to removeCache, which merges
                // the file into the active cache and deletes it, instead of activating it.
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                this.startService(intent);
            }
        }
    }

	// sends a broadcast of a generic error
    final void broadcastError() {
        // The generic error carries an empty file name and no message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

	// sends a broadcast containing error message
    final void broadcastErrorMessage(String filename, String message) {
        // Unlike broadcastError, this carries both the affected item and a readable message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers all add CATEGORY_DEFAULT, like every broadcast this service sends.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must not be null. Selecting the current name does nothing; with no current
     * name, the unnamed items move into the selected cache; otherwise the current cache is saved
     * under its old name first. For example, with active "a" and select("b"), "a" is registered
     * and saved, then "b" is switched to directly if in memory or loaded from file.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filename.equals(currentCacheName)) {
                return;
            }
            // A cache that has never been named cannot be saved, so its items are merged into the
            // selected cache instead.
            if ((currentCacheName == null) ||
                    (currentCacheName.length() <= 0)) {
                // no named cache yet: keep current items in the selected one
                activateCache(filename, true);
                return;
            }
            // Registering before saving keeps the outgoing map reachable by name after
            // currentCache changes.
            registerCache(currentCacheName, currentCache);
            saveNamedCache(currentCacheName);
        }
        // Also reached when no map is active, in which case nothing is saved first.
        activateCache(filename, false);
    }

    /**
     * Always saves the active map, under whatever name is passed in.
     */
    private void saveNamedCache(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Safe for a null URI and for an empty pending set.
     */
    final boolean isPendingDownload(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null)) &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * The set is set back to null once empty, which isPendingDownload and addPendingDownload both
     * handle.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Clamped at zero, so extra decrements cannot push the count below zero. For example, two
     * downloads give 2; the first reply gives 1 and nothing else happens, the second gives 0, a
     * save if changed, and removal of the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            // The save is started before the service leaves the foreground.
            saveIfChanged();

            // remove the foreground notification
            stopForeground(true);
        }
    }

    /**
     * Both times start at zero, so a new service counts as unchanged until its first status
     * change; lastSaveTime moves only on a confirmed save.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate on Android O and later;
     * the notification is ongoing and alerts only once across updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because the receivers registered below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification must use a channel; this low-importance one hides
        // content on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared empty placeholder, with a fresh map before
        // attaching the listener.
        if ((currentCache == null) || (currentCache == AudioCacheMap.emptyMap)) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        currentCache.statusListener = statusListener;

        // monitor completion of audio downloads
        if (fileDownloaderReceiver == null) {
            // This filter covers every FileDownloader broadcast the receiver handles;
            // CATEGORY_DEFAULT is required, matching the category the senders add.
            IntentFilter intentFilter =
                    new IntentFilter("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
            }
        }

        // monitor completion of cache save calls
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        intentFilter);
                // No save is in flight right after creation, so saveCache must not see an old
                // filename here.
                savingFilename = "";
            }
        }

        // monitor completion of cache load calls
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        intentFilter);
                // Likewise, a fresh service has no load in flight.
                loadingFilename = "";
            }
        }

        // monitor completion of audio cache update calls
        if (updaterReceiver == null) {
            // The updater reports downloads that were recorded into a cache other than the active
            // one.
            IntentFilter intentFilter =
                    new IntentFilter("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so replies to that save are no longer
        // handled by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Tracking filenames are reset along with their receivers.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // make sure we persist any changes before we stop
        saveIfChanged();
        // The map may remain in the static registry, so its callbacks are detached to stop it
        // calling into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With no active map, later CacheManager calls return neutral values.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action: the intent and its action are read without a
        // null check.
        String action = intent.getAction();
        // ACTION_START only gets the service running, which creates it and registers its receivers
        // in onCreate.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a filename extra the current cache name is used; if that is empty too,
            // saveCache receives null or empty and does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheName != null) &&
                        (currentCacheName.length() > 0)) {
                    filename = currentCacheName;
                }
            }
            // Without the extra, the save always happens; with it, only when a status change came
            // after the last save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                saveNamedCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same filename fallback as for saving; an empty result makes loadCache do nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheName != null) &&
                        (currentCacheName.length() > 0)) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The overwrite extra key is the same string that startDownload passes on to
            // FileDownloader.
            String from =
                    intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite =
                    intent.getBooleanExtra("com.melsatec.terimeri.fullbas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Reads the same extras that startDownload accepts; the success result is not reported
            // back.
            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from =
                    intent.getStringExtra(EXTRA_FROM_URI);
            // The result is dropped; progress and failure show up only through broadcasts.
            deleteCachedItem(from);
        }
        // START_NOT_STICKY: a killed service is not restarted unless start requests are still
        // pending.
        return START_NOT_STICKY;
    }

	// Receives the messages from the AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a SAVED reply for the save now running updates lastSaveTime and is broadcast
            // again as BROADCAST_SAVED.
            if ("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // cache successfully saved
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Stamped on receipt of the reply, so status changes made before this moment
                    // count as saved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later saveCache for the same name is no longer blocked.
                    savingFilename = "";
                    // A pending load is started only after the save has finished, so a file is not
                    // loaded while it is still being written.
                    if ((pendingCacheName != null) &&
                            (pendingCacheName.length() > 0)) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported without changing lastSaveTime, so the cache still
                // counts as changed.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingCacheName != null) &&
                            (pendingCacheName.length() > 0)) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends the generic error broadcast and still frees the slot for
                // later saves.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingCacheName != null) &&
                            (pendingCacheName.length() > 0)) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

	// Receives the messages from the AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Routes loader replies depending on whether they came from a prefetch (merge-and-delete)
         * or from a regular load of the active cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED reply without a filename is ignored.
            if ("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    // Prefetch replies are not matched against loadingFilename, because
                    // prefetchCache never sets it.
                    if (mergeAndDelete) {
                        // The merge makes the active cache differ from its file, so lastChangeTime
                        // is updated to let the next saveIfChanged persist it.
                        if (removeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A regular load reply counts only if its file is still the active cache's
                        // name; replies for other names are ignored.
                        if (filename.equals(currentCacheName)) {
                            // If the registry now holds a different map for this name than the
                            // active one, the active map's items are merged into it and it becomes
                            // active; if it is the same map, nothing is merged.
                            activateCache(filename, true);
                            if (filename.equals(pendingCacheName)) {
                                pendingCacheName = "";
                            }
                            // Marks the loaded state as changed, so the merged result gets saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load is reported only for the load being tracked.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // A prefetched file that does not exist is marked, so prefetchCache skips it from
                // then on.
                if (mergeAndDelete) {
                    // cache not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for a regular load is reported as a generic error.
                    if ((filename != null) &&
                            (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Errors from prefetches are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) &&
                            (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

	// Receives the messages from the AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a
         * download belonged to a cache other than the active one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Replies without a key are ignored.
            if ("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.PATH");
				// The autoplay extras reach this reply because the update request copied all
				// extras of the original download broadcast.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            // A PendingIntent that was cancelled in the meantime is skipped
                            // without further action.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // BROADCAST_DOWNLOADED goes out in both branches, but only a download this service
                // tracked lowers the active count.
                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, filePath);
                    decrementActiveDownloads();
                } else {
                    broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update matters only for tracked downloads, which are dropped from
                // the pending set and from the count.
                String fromUri = intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            } else if ("com.melsatec.terimeri.fullbas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // an update has failed
                String fromUri = intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.KEY");
                // A failed update is handled like a cancellation, with no broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);

                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Updates the active map and the progress notification from FileDownloader broadcasts, and
     * hands downloads for other cache files on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // itsMine is true when the download was tagged with the active cache's filename. For
            // example, a download started under "a" while "a" is still active is mine; after a
            // switch to "b" it is handled only if b's map contains the URI.
            String cacheFilename = intent.getStringExtra("com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME");
            boolean itsMine = ((cacheFilename != null) && (cacheFilename.equals(
                    AudioCacheService.this.currentCacheName)));

            // DOWNLOADING puts the URI in the pending set (a no-op if startDownload already did)
            // but does not change activeDownloadCount.
            if ("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from =
                        intent.getStringExtra(EXTRA_FROM_URI);
                // Broadcasts that are neither tagged for the active cache nor about a URI in its
                // map are ignored.
                if ((from != null) && (from.length() > 0) &&
                        (itsMine || currentCache.contains(from))) {
                    String toPath =
                            intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(from,
                            CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(from);

                    final Intent broadIntent = new Intent();
                    broadIntent.setAction(
                            AudioCacheService.BROADCAST_DOWNLOADING);
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra(
                            AudioCacheService.EXTRA_FROM_URI, from);
                    broadIntent.putExtra(
                            AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadIntent);
                }
            }
            // This is a separate if chain from the DOWNLOADING check above; the else-if branches
            // that follow hang off this check.
            if ("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    // The active map is updated only for its own downloads or URIs it already
                    // holds; the !itsMine block below can run as well.
                    if (itsMine || currentCache.contains(from)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // The item is marked available before its status moves to DOWNLOADED, so
                        // listeners told of the change already see the item as cached.
                        currentCache.setAvailable(from, true);
                        currentCache.setStatus(from,
                                CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled in the meantime is
                                    // skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Checked before removePendingDownload, because removal would make
                        // isPendingDownload return false.
                        boolean decPendingDownloads =
                                (itsMine || isPendingDownload(from));
                        removePendingDownload(from);
                        broadcastDownloaded(from, toPath);
                        if (decPendingDownloads) {
                            decrementActiveDownloads();
                        }
                    }
                    // A download tagged with another cache file is recorded in that file through
                    // AudioCacheUpdater, even when the active map was also updated above.
                    if (!itsMine) {
                        // item downloaded to different cache; update accordingly
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // The update runs only when the cache name, URI and path are all present.
                        if ((cacheFilename != null) && !cacheFilename.isEmpty() &&
                                (from != null) && !from.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            // The request copies all extras of the downloader broadcast, including
                            // autoplay ones, then sets the cache filename, key and path
                            // explicitly.
                            final Intent intentSet = new Intent(
                                    "com.melsatec.terimeri.fullbas.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // copy other extras too
                                intentSet.putExtras(intent.getExtras());
                            }
                            // filename of cache update
                            intentSet.putExtra(
                                    "com.melsatec.terimeri.fullbas.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            intentSet.putExtra(
                                    "com.melsatec.terimeri.fullbas.extra.KEY", from);
                            intentSet.putExtra(
                                    "com.melsatec.terimeri.fullbas.extra.PATH", toPath);
                            // The updater is started in the foreground so the update can run while
                            // the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentSet);
                        }
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for downloads relevant to the active cache.
                String from =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0) &&
                        (itsMine || currentCache.contains(from))) {
                    // Byte counts go to setProgress as ints, e.g. total 5,000,000 and progress
                    // 1,250,000 fill a quarter of the bar; with no TOTAL_BYTES both are 0, and
                    // setProgress(0, 0, false) shows no bar.
                    long progress = intent.getLongExtra(
                            "com.melsatec.terimeri.fullbas.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.melsatec.terimeri.fullbas.extra.TOTAL_BYTES", 0);

                    // downloaded file will be shown in the progress notification
                    String text = "";
                    // The notification text is the file name of the destination path, or empty
                    // when no path is given.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        text = getFileName(toPath);
                    }
                    Notification notification =
                            getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) (total),
                                        (int) (progress),
                                        false)
                                .build();
                    // Posted under the foreground notification's id, so the progress replaces that
                    // notification's content.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            } else if ("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED; the active count drops only for downloads this
                // service tracks.
                String from =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0) &&
                        (itsMine || currentCache.contains(from))) {
                    currentCache.setStatus(from,
                            CacheItem.CacheStatus.CANCELLED);
                    if (itsMine || isPendingDownload(from)) {
                        removePendingDownload(from);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.melsatec.terimeri.fullbas.FileDownloader.broadcast.ERROR".equals(action)) {
                // The item is marked ERROR, then the error is broadcast again to listeners of this
                // service.
                String from =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0) &&
                        (itsMine || currentCache.contains(from))) {
                    currentCache.setStatus(from,
                            CacheItem.CacheStatus.ERROR);
                    String message =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a detailed message, the error broadcast carries that message but no
                    // EXTRA_FILE; otherwise the generic error is sent.
                    if ((message != null) && (message.length() > 0)) {
                        // show detailed message
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // generic error message
                        broadcastError();
                    }
                    // As for cancellation, only tracked downloads are removed from the pending set
                    // and lower the active count.
                    if (itsMine || isPendingDownload(from)) {
                        removePendingDownload(from);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
