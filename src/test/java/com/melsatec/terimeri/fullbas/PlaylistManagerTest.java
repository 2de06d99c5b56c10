/*
 * Runs one round trip through AudioplayerPlaylistManager, recording the short names of the local
 * broadcasts it sends. First it expands four lined-up string arrays into the staged playlist and
 * saves the result to the file "playlist". Then it clears the shared playlist and loads that file
 * back. Each step calls onHandleIntent directly on the test thread, then drains the main looper so
 * the broadcasts arrive before the checks. The loaded playlist must keep the staged id and be the
 * same object AudioService holds.
 */
package com.melsatec.terimeri.fullbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's playlist job through A, as the player joins it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        Context app = RuntimeEnvironment.getApplication();
        String prefix = AudioplayerPlaylistManager.getActionPrefix();
        // Extra keys use this fixed prefix, while action names use the prefix the manager reports.
        String x = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.";
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
        // An intent that carries the default category only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing the prefix keeps the assertions short, for example
                // "broadcast.PLAYLIST_SAVED".
                got.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);

        AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist("app", "http://127.0.0.1:8000/"));
        Robolectric.buildService(AudioplayerPlaylistManager.class).create().get().onHandleIntent(
                new Intent(prefix + "action.EXPAND")
                        .putExtra(x + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(x + "FILENAME", "playlist")
                        .putExtra(x + "SAVE_AFTER_EXPANDING", true));
        // The receiver only runs once the main looper processes the queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // The save broadcast follows the expand broadcast only because SAVE_AFTER_EXPANDING is
        // true.
        assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]", got.toString());
        assertEquals(3, AudioplayerPlaylistManager.getLoadedPlaylist().tracks.size());
        assertTrue(app.getFileStreamPath("playlist").length() > 0);

        // Clearing the shared playlist means anything read back afterwards must come from the
        // saved file.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        Robolectric.buildService(AudioplayerPlaylistManager.class).create().get()
                .onHandleIntent(AudioplayerPlaylistManager.newLoadIntent(app, "playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.PLAYLIST_LOADED", got.get(2));
        Playlist loaded = AudioplayerPlaylistManager.getLoadedPlaylist();
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals("app", loaded.playlistId);
        // Index 1 takes the second entry of every array, so the joined string checks that title,
        // location, description and type stayed lined up.
        AudioItem track = loaded.tracks.get(1);
        assertEquals("Middle tone|http://127.0.0.1:8000/track2.wav|A 440 Hz tone|audio/wav",
                track.title + "|" + track.location + "|" + track.description + "|" + track.trackType);
        assertEquals(3, loaded.tracks.size());
    }
}
