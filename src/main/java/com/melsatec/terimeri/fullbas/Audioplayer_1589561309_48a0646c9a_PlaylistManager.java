/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a LoadStatus both in an
 * instance field and in a private SharedPreferences entry, so the static isLoading, isSaving and
 * isExpanding helpers can answer from any ContextWrapper. The static currentPlaylist is the state
 * the actions share: load and expand replace it, expand uses it as its template, and save writes
 * it out. Cancel intents are handled in onStartCommand on the main thread, which flags the service
 * and cancels the active store or expander while onHandleIntent is still busy.
 */
package com.melsatec.terimeri.fullbas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589561309_48a0646c9a_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names derive from this prefix, which getActionPrefix exposes; extras
     * use the separate EXTRA_PREFIX, and the preferences file has its own name.
     */
    private static final String ACTION_PREFIX = "com.melsatec.terimeri.fullbas.Audioplayer_1589561309_48a0646c9a.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers in the same process get them.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.melsatec.terimeri.fullbas.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries a LoadStatus constant name, read from the status field when the broadcast is built.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Ids of string array resources handed to the expander; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Used only by an expand that has a current playlist, and ignored when the filename is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.melsatec.terimeri.fullbas.Audioplayer_1589561309_48a0646c9a.PlaylistManager";

    /**
     * Key under which setStatus stores the status name and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance, and it is what the static getter returns.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread. Each load and each save puts a new store here.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand; load checks it after its work, and expand checks
     * it before its work.
     */
    private volatile boolean cancelled;

    /**
     * Per-instance copy of the status. broadcastError and the not-loaded broadcast take
     * EXTRA_STATUS from here, so it must be set first.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1589561309_48a0646c9a_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1589561309_48a0646c9a_PlaylistManager");
    }

    /*
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589561309_48a0646c9a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0, the age test in loadPlaylist never marks the copy stale; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only if it is no older than maxAgeMillisecs. On a stale, missing or
     * unreadable file it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled or
     * finished store returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        LoadStatus status = LoadStatus.UNKNOWN;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Example: with maxAgeMillisecs 86,400,000 (one day) and loader.timestamp
                // 90,000,000 ms before now, ageMillisecs is 90,000,000 and the copy is STALE; a
                // timestamp in the future gives a negative age and is stale too.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFinished()) {
                    return playlist;
                }

                long ageMillisecs = timestamp - loader.timestamp;

                // A non-positive maximum age means that any copy is accepted.
                boolean stale = maxAgeMillisecs > 0 && (ageMillisecs < 0
                        || ageMillisecs > maxAgeMillisecs);

                if (stale) {
                    setStatus(LoadStatus.STALE);
                } else {
                    // FRESH is set only after read returns; an IOException from read leaves
                    // playlist null and ends in ERROR_LOADING.
                    playlist = loader.read(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                status = LoadStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();

                status = LoadStatus.ERROR_LOADING;
            }

            // Reached only from the catch blocks, because the try block returns on every other
            // path.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Lets other code install the playlist that a later save or expand will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because after an expand the status reads EXPANDED, not SAVING.
            setStatus(LoadStatus.SAVING);

            // The new store replaces loader, so a cancel or onDestroy reaches the save in
            // progress.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments or when save throws IOException.
        setStatus(LoadStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field serves this instance; the preference lets the static helpers see the last status
     * even after the service has stopped.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers set it before calling.
        intent.putExtra(EXTRA_STATUS, status.name());

        // A null filename or id is left out rather than put as a null extra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    private static LoadStatus readStatus(ContextWrapper context) {
        // The result is UNKNOWN when nothing has been stored yet; a stored string that is not a
        // LoadStatus constant name makes valueOf throw IllegalArgumentException.
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect while an earlier intent is still in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // super still queues the cancel intent; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An active load or save is cancelled unless the status says SAVING, in which case the
        // save is left running.
        if (status != LoadStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }

        if (expander != null && (expander.isBuilding() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result. The expander checked here is whatever an
                // earlier expand left in the field.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Intent broadcast;
                if (playlist != null) {
                    /*
                     * Fresh copy of the playlist has been loaded. Set it as current.
                     */
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast, so a receiver calling getCurrentPlaylist gets the
                    // new list.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    /*
                     * Playlist has not been loaded, e.g. because there is no cached copy or it is stale.
                     */
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // This is the field, so it holds STALE, NOT_FOUND or ERROR_LOADING. It still
                    // holds LOADING when the store had nothing to give.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // The current playlist is the template; if there is none, the request ends in
                // ERROR_EXPANDING with no id.
                Playlist playlistTemplate = currentPlaylist;

                String id = null;
                if (playlistTemplate != null) {
                    id = playlistTemplate.playlistId;

                    final int NO_RES_ID = 0;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RES_ID);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RES_ID);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RES_ID);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RES_ID);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before the work started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.playlistId);
                        return;
                    } else {
                        if (playlistTemplate != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander keeps the template's id and root path. The
                                // template's paths and options are assigned to it as
                                // they are.
                                expander = new Playlist.PlaylistExpander(playlistTemplate.playlistId, playlistTemplate.rootPath);

                                if (expander != null) {
                                    // Each array is fetched by the id from its extra and passed in
                                    // this order to expand, and build then produces the playlist.
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    expander.dataPath = playlistTemplate.dataPath;

                                    expander.options = playlistTemplate.options;
                                    expander.tempPath = playlistTemplate.tempPath;
                                    expander.cachePath = playlistTemplate.cachePath;

                                    playlist = expander
                                            .expand(filesArray,
                                                    titlesArray,
                                                    descriptionsArray,
                                                    trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancelled expander wins even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        /*
                         * Expanded playlist is fresh. Set it as current.
                         */
                        Intent broadcast = null;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded list becomes current, so the save below and any later
                            // save write it.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Moves the status to SAVING and then to SAVED or ERROR_SAVING, ending
                            // with a saved or error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when build returns null without a cancel, or when no expander
                        // was made.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
