/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and records progress as a status string in private
 * shared preferences. The intent's action selects the work: onHandleIntent dispatches to
 * loadPlaylist, the expand branch or savePlaylist, and each updates the status through setStatus
 * before broadcasting. A loaded or expanded playlist is kept in a static field, so later expand
 * and save requests and other classes in the package can reach it. Cancel intents are caught in
 * onStartCommand on the main thread, and the static isLoading, isExpanding and isSaving read the
 * persisted status without needing the service instance.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix, so a
     * receiver can match on that prefix.
     */
    private static final String ACTION_LOAD = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_ERROR = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the preferences file that holds the status under PREF_STATUS; readStatus and
     * saveStatus must both use it.
     */
    private static final String PREFERENCES_KEY = "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when the limit is positive. An intent without this extra would fall back to one day
     * (86400000 ms).
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets a caller tell whether a received action or broadcast name belongs to this service.
     */
    public static String getActionPrefix()
    {
        return "com.melsatec.terimeri.fullbas.Audioplayer_1589561000_a6856f73c8.PlaylistManager.";
    }

    /**
     * The playlist is static so it outlives the service instance, which IntentService stops once
     * its queue is empty. It is set when a load or expand succeeds, and EXPAND and SAVE read it.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(
            Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so the answer reflects the last value any instance wrote, even
     * after the service has stopped; a missing key gives UNKNOWN. The stored text must be a
     * LoadStatus name, because valueOf converts it.
     */
    private static LoadStatus readStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            String statusText = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusText);
        }
        return status;
    }

    private static Playlist loadedPlaylist;
    /**
     * Per-instance copy of the last status; broadcastError and broadcastPlaylistNotLoaded read it
     * to fill EXTRA_STATUS. The volatile fields are shared between the main thread
     * (onStartCommand, onDestroy) and the worker thread (onHandleIntent).
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later requests handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * The store and expander used by the current request are held in fields so that onStartCommand
     * and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate; every broadcast helper relies on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1589561000_a6856f73c8_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches the store
        // and expander while onHandleIntent is still busy with an earlier request. stopSelf then
        // leads to onDestroy, which cancels any store or expander still at work.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistStore != null)
            {
                playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // A null or empty filename fails at once with ERROR_LOADING. Otherwise
                // loadPlaylist sets its own status, and cancellation is checked first, so a
                // playlist returned after a cancel is not broadcast as loaded.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled
                        || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND builds a final playlist from the loaded one plus four string-array
                // resources whose ids come from the extras; a missing extra gives id 0.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null)
                {
                    Playlist finalPlaylist = null;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before expanding, so a cancel that arrived earlier skips the work.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId,
                                    playlist.rootPath);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander gets its root path in the constructor and the other
                                // paths and options from the loaded playlist before expand is
                                // called.
                                playlistExpander.dataPath = playlist.dataPath;
                                playlistExpander.tempPath = playlist.tempPath;
                                playlistExpander.cachePath = playlist.cachePath;
                                playlistExpander.options = playlist.options;

                                finalPlaylist =
                                        playlistExpander.expand(files, titles,
                                                descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread during expand; then
                    // nothing is reported as expanded, even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }

                    // On success AudioService is told before the broadcast,
                    // broadcastPlaylistExpanded replaces the static loaded playlist with the
                    // expanded one, and the requested save runs last.
                    if (finalPlaylist != null)
                    {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(finalPlaylist);
                        broadcastPlaylistExpanded(filename, finalPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(finalPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is nothing to expand, so EXPAND must follow a
                    // successful LOAD or a setLoadedPlaylist call.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever playlist is currently loaded; savePlaylist reports
                // ERROR_SAVING if none is loaded or the filename is empty.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is loading or saving is cancelled when the service stops, unless the status
        // is SAVING, so a running save request is not cut short.
        if ((status != LoadStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isLoading() || playlistStore.isSaving()))
        {
            playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }

        if ((playlistExpander != null)
                && (playlistExpander.isExpanding() || playlistExpander.isBuilding()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null unless the file loads, is not cancelled or finished, and passes the age check.
     * With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the age is over the
     * limit and the status becomes STALE. A timestamp later than now gives a negative age, which
     * is also STALE.
     */
    private Playlist loadPlaylist(
            String name,
            long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // now is taken before load, so the time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, name);
                // Here the status is left as LOADING. In the finished case the caller then
                // broadcasts not-loaded carrying that status.
                if (playlistStore.isCancelled() || playlistStore.isFinished())
                {
                    return playlist;
                }
                final long age = now - playlistStore.timestamp;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.read(this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // A missing file is not printed; NOT_FOUND reaches the not-loaded broadcast
                // instead.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException readException)
            {
                readException.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            // Each save uses a new store built from the playlist, replacing any store left from
            // loading, so cancel and onDestroy then act on the save.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException saveException)
                {
                    saveException.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status)
    {
        // Updates both the in-memory field and the persisted copy. commit writes synchronously, so
        // the static readers see the new value as soon as this returns.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(
            String key,
            LoadStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so setStatus must run before this. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist as the loaded one before sending, so receivers that call
     * getLoadedPlaylist see it.
     */
    private void broadcastPlaylistLoaded(
            String filename,
            Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status tells why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the store finished
     * without a read.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also replaces the loaded playlist; the broadcast carries only the playlist id.
     */
    private void broadcastPlaylistExpanded(
            String filename,
            Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after the store's save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
