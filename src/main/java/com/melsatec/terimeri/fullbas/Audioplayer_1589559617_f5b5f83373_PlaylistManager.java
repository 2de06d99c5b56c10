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
import java.util.concurrent.TimeUnit;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread,
 * and reports results through local broadcasts. The status is mirrored to shared preferences so
 * the static isLoading, isSaving and isExpanding checks work without a service instance.
 */
public class Audioplayer_1589559617_f5b5f83373_PlaylistManager extends IntentService {
    // load action
    private static final String ACTION_LOAD = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "action.LOAD";
    // expand action
    private static final String ACTION_EXPAND = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "action.EXPAND";
    // save action
    private static final String ACTION_SAVE = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "action.SAVE";
    // cancel action
    private static final String ACTION_CANCEL = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "action.CANCEL";
    // playlist loaded broadcast action
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // playlist not loaded broadcast action
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // error broadcast action
    private static final String BROADCAST_ACTION_ERROR = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    // playlist expanded broadcast action
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // playlist saved broadcast action
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = Audioplayer_1589559617_f5b5f83373_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // filename parameter
    private static final String EXTRA_FILENAME = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.FILENAME";
    // files res id parameter
    private static final String EXTRA_FILES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.FILES_RES_ID";
    // titles res id parameter
    private static final String EXTRA_TITLES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.TITLES_RES_ID";
    // descriptions res id parameter
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // track types res id parameter
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // playlist id parameter
    private static final String EXTRA_PLAYLIST_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.PLAYLIST_ID";
    // status parameter
    private static final String EXTRA_STATUS = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.STATUS";
    // max age parameter
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // save after expanding parameter
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // current status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    // simple memory cache for most recently loaded playlist
    private static Playlist currentPlaylist = null;

    public Audioplayer_1589559617_f5b5f83373_PlaylistManager() {
        super("Audioplayer_1589559617_f5b5f83373_PlaylistManager");
    }

    // returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * EXPAND and SAVE both work on whatever playlist is stored here, so stage the playlist before
     * sending either intent.
     */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    // builds load intent
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589559617_f5b5f83373_PlaylistManager.class);
        // add filename extra
        intent.putExtra(EXTRA_FILENAME, filename);
        // add max age of playlist extra
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        return intent;
    }

    // returns the playlist action prefix
    public static String getActionPrefix() {
        // The trailing '.' separates the prefix from the suffix, so actions read as
        // "...PlaylistManager.action.LOAD".
        return "com.melsatec.terimeri.fullbas.Audioplayer_1589559617_f5b5f83373.PlaylistManager" + '.';
    }

    /**
     * Returns null when the store is cancelled or the file is stale, missing or unreadable. Every
     * case except cancellation sets a matching status first. The time is read before the load, so
     * age is measured from when loading began.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // create store instance
        loadTask = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loadTask != null) {
            try {
                // get current time
                long milliseconds = System.currentTimeMillis();
                // load the playlist file
                loadTask.load(this, filename);
                // if store is cancelled or has nothing to give
                if (loadTask.isCancelled() || loadTask.isFinished())
                    // return null
                    return playlist;
                // age of the cached playlist
                long age = milliseconds - loadTask.timestamp;
                // if maximum age is non-zero and
                // age of cache file is outside of limits
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // Example: a max age of 86 400 000 ms (one day) and a file cached 25 hours
                    // before the load give 90 000 000 > max, so the result is STALE. A negative
                    // age, from a timestamp later than now, is also treated as stale.
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                // get the loaded playlist
                playlist = loadTask.read(this);
                // set status to FRESH
                setStatus(LoadStatus.FRESH);
                // update service playlist
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // save playlist to filename
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input is rejected without touching the file and is reported as
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // The store goes into loadTask so onDestroy and cancel can see it. onDestroy leaves it
        // alone while the status is SAVING.
        loadTask = new Playlist.PlaylistStore(playlist);
        if (loadTask == null)
            return;
        try
        {
            // save playlist
            loadTask.save(this, filename);
            setStatus(LoadStatus.SAVED);
            // broadcast playlist saved
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // returns true if playlist manager is currently expanding
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return LoadStatus.EXPANDING == readStatus(contextWrapper);
    }

    // returns true if playlist manager is currently loading
    static boolean isLoading(final ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return LoadStatus.LOADING == status || LoadStatus.EXPANDING == status;
    }

    // returns true if playlist manager is currently saving
    static boolean isSaving(final ContextWrapper contextWrapper) {
        // read status from shared preferences
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well, since an expand can end with a save of the result.
        return LoadStatus.SAVING == status || LoadStatus.EXPANDING == status;
    }

    // reads status from shared preferences
    private static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
        // if the stored name no longer matches a LoadStatus constant.
        LoadStatus status = LoadStatus.UNKNOWN;
        // This file name and the "STATUS" key must match the ones used by saveStatus and
        // setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melsatec.terimeri.fullbas.Audioplayer_1589559617_f5b5f83373.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    // save status to shared preferences
    private void saveStatus(final String key, final LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.melsatec.terimeri.fullbas.Audioplayer_1589559617_f5b5f83373.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    // sets status and saves it to shared preferences
    private void setStatus(final LoadStatus status) {
        // Broadcasts read this field, so set the status before calling broadcastError or sending a
        // not-loaded broadcast.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // broadcasts playlist saved
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // broadcast intent
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcast current status
    private void broadcastError(final String filename, final String playlistId) {
        // create intent
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, which is why every caller sets the status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // broadcast intent
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instantiate broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; only loads and expands are.
        if (status != LoadStatus.SAVING) {
            // if loading task is currently running
            if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
                // cancel loading
                loadTask.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
        }
        if (expandTask != null && (expandTask.isExpanding() || expandTask.isBuilding()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                // get filename from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // get maximum age from intent
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1L));
                // The status is already LOADING here, so a missing filename switches it straight
                // to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null on cancellation without setting a status, so the
                // cancel check below must run before choosing between loaded and not loaded.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // if intent was cancelled, or load task cancelled, or expand task cancelled, return
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    // Because cancellation is checked after the load, a CANCEL arriving mid-load
                    // is reported as CANCELLED_LOADING rather than as a missing playlist.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if playlist loaded
                if (playlist != null) {
                    // broadcast that a playlist has been loaded
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // update the current playlist
                    currentPlaylist = playlist;
                    // set extra parameters
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // currentPlaylist is replaced only on a successful load. A failed load leaves
                    // the previous playlist in place.
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    // broadcast intent
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    // broadcast playlist not loaded
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // broadcast intent
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // set status to expanding
                setStatus(LoadStatus.EXPANDING);
                // get the staged playlist
                final Playlist stagedPlaylist = currentPlaylist;
                // nothing has been staged
                if (stagedPlaylist == null) {
                    // Expanding needs a playlist already in currentPlaylist, either from an
                    // earlier load or from setCurrentPlaylist.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expanding so every error broadcast names the staged
                // playlist.
                final String playlistId = stagedPlaylist.playlistId;
                // get expansion resources from intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // get filename if present
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // determine if we should save the playlist after expanding
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // if intent has been cancelled
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, stagedPlaylist.playlistId);
                    return;
                } else {
                    // get resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // create playlist expander
                        expandTask = new Playlist.PlaylistExpander(stagedPlaylist.playlistId, stagedPlaylist.rootPath);
                        if (expandTask != null) {
                            // get string arrays for appending to playlist
                            String[] appendFiles = resources.getStringArray(filesResId);
                            String[] appendTitles = resources.getStringArray(titlesResId);
                            String[] appendDescriptions = resources.getStringArray(descriptionsResId);
                            String[] appendTrackTypes = resources.getStringArray(trackTypesResId);
                            // copy the staged playlist's properties
                            // The expander gets the id and root path from its constructor and
                            // the paths and options here, so the result keeps the staged
                            // playlist's metadata.
                            expandTask.dataPath = stagedPlaylist.dataPath;
                            expandTask.tempPath = stagedPlaylist.tempPath;
                            expandTask.cachePath = stagedPlaylist.cachePath;
                            expandTask.options = stagedPlaylist.options;
                            // get playlist by expanding with append arrays
                            playlist = expandTask.expand(appendFiles, appendTitles, appendDescriptions, appendTrackTypes).build();
                        }
                    }
                }
                // if expand task was cancelled
                if (expandTask != null && expandTask.isCancelled()) {
                    // This is checked after build, so a CANCEL during expansion discards the
                    // result instead of publishing it.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // if there was an error expanding playlist
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // set status to expanded
                setStatus(LoadStatus.EXPANDED);
                // update the playlist passed to audio service
                AudioService.onPlaylistExpanded(playlist);
                // broadcast expanded playlist
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // set the current playlist
                currentPlaylist = playlist;
                // The expanded playlist replaces the staged one, so a later EXPAND appends to the
                // expanded result.
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                // broadcast intent
                broadcastManager.sendBroadcast(playlistExpandedIntent);
                // A null filename gets past the empty-string test above; savePlaylist then reports
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this status with SAVED or ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // extract action from intent
            final String action = intent.getAction();
            // if cancelling play list manager
            if (ACTION_CANCEL.equals(action)) {
                // set cancelled to true
                cancelled = true;
                // cancel current loading if any
                if (loadTask != null) {
                    loadTask.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (expandTask != null)
                    expandTask.cancel();
                // stop myself
                stopSelf();
            }
        }
        // The CANCEL intent is passed on here as well; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
