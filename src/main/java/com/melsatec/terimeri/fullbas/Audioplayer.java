/*
 * Launcher activity that lists the playlist's tracks in a grid, downloads a tapped track through
 * the bound AudioCacheService and shows a long-pressed track's details. onCreate registers for
 * broadcasts, binds the cache service and asks AudioplayerPlaylistManager to load the stored
 * playlist; PLAYLIST_NOT_LOADED triggers expandPlaylist, and a loaded or expanded playlist fills
 * the adapter. showTrackInfo shows dialog 3, starts a TrackInfoRequest and posts a time-out and
 * text refresh. The result reaches setTrackInfo, whose callbacks fill the fields and open dialog
 * 2. Subclasses replace the callbacks through the factory methods.
 */
package com.melsatec.terimeri.fullbas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the playlist's tracks in a grid, downloads a tapped track into the audio
 * cache and shows a long-pressed track's info (dialog 3 while retrieving, dialog 2 with the fields).
 */
public class Audioplayer extends Activity {

    // columns on a normal screen; ColumnGridLayoutManager may add more on large ones
    static final int SPAN_COUNT = 2;
    // how long track info may take before dialog 3 gives up (RetrieveTrackInfoRunnable)
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
    // how often dialog 3's text is refreshed while it is up
    static final long TRACK_INFO_TEXT_MILLIS = 500;

    /**
     * Prefix of every extra name expandPlaylist puts on the EXPAND request, for example
     * PLAYLIST_EXTRA + "FILENAME".
     */
    private static final String PLAYLIST_EXTRA = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.";

    /**
     * Dialog 3 shows this text in place of the retrieving message. It is reset to null by each
     * showTrackInfo and set by TrackInfoListener.onError.
     */
    String trackInfoError;
    /**
     * Fields shown by dialog 2 through trackInfoText. DetailsCallback and NoDetailsRunnable fill
     * them before calling showDialog(2).
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackComment;
    String trackLocation;
    boolean trackDetailsReady;

    /**
     * Null until onServiceConnected delivers the service, and null again after a disconnect.
     * downloadTrack ignores taps while it is null.
     */
    CacheManager cacheManager;
    /**
     * Every posted runnable runs on the main thread, where the dialogs and track fields are
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver receiver = new Receiver();
    private final ServiceConnection cacheConnection = new CacheConnection();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * A single instance, so removeCallbacks can cancel the pending refresh and the refresh can
     * post itself again.
     */
    private final Runnable trackInfoTextRunnable = this::showTrackInfoText;
    /**
     * The pending time-out, created anew for each request. It is null when none is posted.
     */
    private Runnable retrieveTrackInfoRunnable;
    private AlertDialog retrievingDialog;
    private AlertDialog downloadDialog;
    /**
     * URI whose download the dialog is waiting for. It is null whenever no download dialog is up.
     */
    private String downloadingUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        tracks.setAdapter(adapter);

        String prefix = AudioplayerPlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is started, so the answer broadcast cannot
        // arrive before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // BIND_AUTO_CREATE creates the service if needed. cacheManager stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.newLoadIntent(this,
                getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: broadcasts stop, the service is unbound, and
        // removeCallbacksAndMessages(null) drops every pending time-out and refresh. The download
        // dialog is dismissed before the window goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        handler.removeCallbacksAndMessages(null);
        removeDownloadDialog();
        super.onDestroy();
    }

    // No stored playlist: stage a new one and have it built from the app's arrays, then saved.
    private void expandPlaylist() {
        // The empty playlist is staged first so the EXPAND request has one to fill; its id and
        // root URL come from resources.
        AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_root_url)));
        // This constructor makes an explicit intent for AudioplayerPlaylistManager with a null
        // data URI.
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_filename));
        // The expanded playlist is written to the same file that onCreate asks the manager to
        // load.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        // With no playlist, the grid keeps its current tracks.
        Playlist playlist = AudioplayerPlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
            // The adapter gets its own copy of the list, so later changes to playlist.tracks do
            // not alter the rows shown.
            adapter.setTracks(new ArrayList<>(playlist.tracks));
        }
    }

    // Tap: the cache downloads the track (or finds it cached) while the download dialog is up.
    void downloadTrack(AudioItem item) {
        if (cacheManager == null) {
            return;
        }
        // false skips the dialog and shows the offline_download toast instead.
        if (cacheManager.downloadItem(item.location)) {
            // Must run before downloadingUri is set, because it also clears downloadingUri.
            // Dismissing any previous dialog means only the newest download is awaited.
            removeDownloadDialog();
            downloadingUri = item.location;
            downloadDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.downloading_track, item.title))
                    .show();
        } else {
            Toast.makeText(this, getString(R.string.offline_download, item.title),
                    Toast.LENGTH_LONG).show();
        }
    }

    void removeDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        // Cleared even when no dialog was up, so the Receiver stops matching download broadcasts.
        downloadingUri = null;
    }

    // Long press: dialog 3 shows until the request's result or the time-out.
    void showTrackInfo(AudioItem item) {
        // Starts each request fresh: the old error is dropped, and any time-out or refresh still
        // pending from an earlier long press is cancelled before dialog 3 is shown.
        trackInfoError = null;
        removeRetrieveTrackInfoRunnable();
        removeTrackInfoTextRunnable();
        // A managed dialog: onCreateDialog builds it on first use, and onPrepareDialog resets its
        // text on every show.
        showDialog(3);
        new TrackInfoRequest(cacheManager, item, newTrackInfoListener(item)).start();
        retrieveTrackInfoRunnable = newRetrieveTrackInfoRunnable();
        // For example, a result at 1200 ms sees the text refreshed at 500 and 1000 ms, then its
        // callback cancels both. With no result, the time-out fires at 5000 ms.
        handler.postDelayed(retrieveTrackInfoRunnable, TRACK_INFO_TIMEOUT_MILLIS);
        handler.postDelayed(trackInfoTextRunnable, TRACK_INFO_TEXT_MILLIS);
    }

    void setTrackInfo(AudioItem item, TrackInfo info) {
        // A present info with details goes to the details callback; a null info or null details go
        // to the no-details runnable. Both run directly on the thread that delivered the result.
        if ((info != null) && (info.details != null)) {
            newDetailsCallback(item).onDetails(info.details);
        } else {
            newNoDetailsRunnable(item).run();
        }
    }

    void removeRetrieveTrackInfoRunnable() {
        // Clearing the field makes the repeated calls from the callbacks do nothing.
        if (retrieveTrackInfoRunnable != null) {
            handler.removeCallbacks(retrieveTrackInfoRunnable);
            retrieveTrackInfoRunnable = null;
        }
    }

    void removeTrackInfoTextRunnable() {
        handler.removeCallbacks(trackInfoTextRunnable);
    }

    // The track info classes of this version; the other version returns its own.
    TrackInfoRequest.DownloadListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    DialogCallback newDetailsCallback(AudioItem item) {
        return new DetailsCallback(this, item);
    }

    Runnable newNoDetailsRunnable(AudioItem item) {
        return new NoDetailsRunnable(this, item);
    }

    Runnable newRetrieveTrackInfoRunnable() {
        return new RetrieveTrackInfoRunnable(this);
    }

    // The error the listener recorded, shown in dialog 3.
    String trackInfoErrorText() {
        return trackInfoError;
    }

    // Dialog 2's text: the non-empty track fields, one a line.
    String trackInfoText() {
        StringBuilder text = new StringBuilder();
        appendField(text, R.string.label_title, trackTitle);
        appendField(text, R.string.label_artist, trackArtist);
        appendField(text, R.string.label_album, trackAlbum);
        appendField(text, R.string.label_description, trackDescription);
        appendField(text, R.string.label_location, trackLocation);
        return text.toString();
    }

    /**
     * final, so Audioplayer_1589561000_a6856f73c8 formats its fields in the same way.
     */
    final void appendField(StringBuilder text, int labelId, String value) {
        // Null and empty values are skipped, and a newline goes only between fields. For example,
        // title "A", an empty artist and description "D" give two lines.
        if ((value != null) && !value.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(R.string.track_field, getString(labelId), value));
        }
    }

    private String retrievingText() {
        String error = trackInfoErrorText();
        // A null error gives the plain retrieving text; otherwise the error is formatted into
        // track_info_error.
        return (error == null) ? getString(R.string.retrieving_track_info)
                : getString(R.string.track_info_error, error);
    }

    // The "track info text" runnable: refreshes dialog 3 while it is up.
    private void showTrackInfoText() {
        // The chain stops by itself once dialog 3 is dismissed or removed, because the runnable
        // reposts only while the dialog shows.
        if ((retrievingDialog != null) && retrievingDialog.isShowing()) {
            retrievingDialog.setMessage(retrievingText());
            handler.postDelayed(trackInfoTextRunnable, TRACK_INFO_TEXT_MILLIS);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Kept so showTrackInfoText can refresh it. removeDialog(3) discards the managed
            // dialog, so the next showDialog(3) creates and stores a new one.
            retrievingDialog = new AlertDialog.Builder(this).setMessage(retrievingText()).create();
            return retrievingDialog;
        }
        if (id == 2) {
            // Dialog 2 is built once and then reused; onPrepareDialog refreshes its text on each
            // later show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText()).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, after onCreateDialog on the first one, so a reused dialog
        // never shows an earlier track's text.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText());
        } else if (id == 3) {
            ((AlertDialog) dialog).setMessage(retrievingText());
        }
    }

    final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
            // Playlist broadcasts are handled first, whatever the download state.
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_LOADED").equals(action)
                    || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist();
            } else if (downloadingUri != null) {
                // A download's ERROR carries its message, not its URI, so any error ends the
                // wait.
                if (AudioCacheService.BROADCAST_ERROR.equals(action) || downloadingUri.equals(
                        intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    // For example, while waiting for u1, a DOWNLOADED or ALREADY_IN_CACHE
                    // broadcast whose EXTRA_FROM_URI is u2 leaves the dialog up, and one carrying
                    // u1 closes it.
                    removeDownloadDialog();
                }
            }
        }
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked; a binder of another type would fail here with
            // ClassCastException.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // a named cache is saved to its file, so downloads persist
            service.selectCache(getString(R.string.cache_name));
            // Assigned only after selectCache, so on the main thread a tap never reaches the
            // service before its cache is chosen.
            cacheManager = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            // The list is replaced, not copied, and notifyDataSetChanged rebinds every row.
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which onBindViewHolder relies on when
            // it casts itemView.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because holders are recycled; each lambda captures
            // the row's current item.
            holder.itemView.setOnClickListener(view -> downloadTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Listener for track info on a single AudioItem. Results go to Audioplayer.setTrackInfo together
     * with that item.
     */
    static final class TrackInfoListener implements TrackInfoRequest.DownloadListener {

        final Audioplayer player;
        final AudioItem item;

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // setTrackInfo picks the callback through the player's factory methods, so a subclass
            // player gets its own callbacks.
            player.setTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, final int errorCode) {
            // Only these codes record the message; other errors are ignored.
            if (errorCode == TrackInfoRequest.ERROR_READING
                    || errorCode == TrackInfoRequest.ERROR_UNREADABLE) {
                // Read by the next refresh of dialog 3 through trackInfoErrorText.
                player.trackInfoError = message;
            }
        }

        TrackInfoListener(final Audioplayer player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    static final class DetailsCallback implements DialogCallback {

        final Audioplayer player;
        final AudioItem item;

        /**
         * Dismisses dialog 3 and shows dialog 2 once the fields below are filled.
         */
        @Override
        public final void onDetails(TrackDetails trackdetails) {
            // After this, retrievingDialog no longer shows, so the next scheduled refresh does not
            // repost itself.
            player.removeDialog(3);
            // Also closes any download dialog and clears downloadingUri.
            player.removeDownloadDialog();
            player.trackTitle = item.title;
            // Null details clear artist, album and description, so no values carry over from an
            // earlier track.
            if (trackdetails != null) {
                player.trackArtist = trackdetails.artist;
                player.trackAlbum = trackdetails.album;
                player.trackDescription = trackdetails.description;
            } else {
                player.trackAlbum = "";
                player.trackArtist = "";
                player.trackDescription = "";
            }
            player.trackComment = "";
            player.trackLocation = item.location;
            // Cancels the time-out so its toast does not follow dialog 2.
            player.removeRetrieveTrackInfoRunnable();
            // Set before removeTrackInfoTextRunnable runs. NoDetailsRunnable calls it before
            // filling any field.
            player.trackDetailsReady = true;
            player.removeTrackInfoTextRunnable();
            // onPrepareDialog builds the text from the fields just set.
            player.showDialog(2);
        }

        DetailsCallback(final Audioplayer player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Used when no details are available: dialog 2 shows only title and location, with every other
     * text field emptied.
     */
    static final class NoDetailsRunnable implements Runnable {

        final Audioplayer player;
        final AudioItem item;

        @Override
        public final void run() {
            player.removeDialog(3);
            player.removeDownloadDialog();
            // Runs before the fields are filled and before trackDetailsReady is set.
            player.removeTrackInfoTextRunnable();
            player.trackTitle = item.title;
            player.trackAlbum = "";
            player.trackArtist = "";
            player.trackDescription = "";
            player.trackComment = "";
            player.trackLocation = item.location;
            // Cancels the time-out so no toast follows dialog 2.
            player.removeRetrieveTrackInfoRunnable();
            player.trackDetailsReady = true;
            player.showDialog(2);
        }

        NoDetailsRunnable(final Audioplayer player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }
    }

    /**
     * Posted by showTrackInfo as the time-out. The request is not cancelled, so a result arriving
     * later still opens dialog 2 through setTrackInfo.
     */
    static final class RetrieveTrackInfoRunnable implements Runnable {

        final Audioplayer player;

        @Override
        public final void run() {
            // No track field changes and dialog 2 is not opened. The pending refresh finds dialog
            // 3 gone and stops.
            player.removeDialog(3);
            // Closes dialog 3 first.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        RetrieveTrackInfoRunnable(final Audioplayer player) {
            this.player = player;
        }
    }
}
