/*
 * Drives the Audioplayer activity under Robolectric with a real AudioCacheService bound to it.
 * Playlist loading is traced by taking the intents the activity starts for
 * AudioplayerPlaylistManager and running onHandleIntent on them by hand, while stagePlaylist skips
 * that step by setting the loaded playlist and sending PLAYLIST_LOADED. Taps start FileDownloader
 * and show a progress dialog that the matching DOWNLOADED broadcast closes; long presses read tags
 * through ShadowMediaMetadataRetriever and show managed dialog 3 while retrieving, then dialog 2
 * or an error. The span of ColumnGridLayoutManager is checked on a bare activity, and shutdown
 * destroys everything a test launched.
 */
package com.melsatec.terimeri.fullbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private static final String ROOT = "http://127.0.0.1:8000/";
    /**
     * Action names start with this prefix, e.g. PREFIX + "action.LOAD".
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Prefix of the extras the EXPAND intent carries, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private Audioplayer player;
    private RecyclerView grid;
    /**
     * Teardown steps, inserted at the front so the newest runs first.
     */
    private final List<Runnable> shutdown = new ArrayList<>();

    // LocalBroadcastManager outlives a test: leave no activity or service listening to it.
    @After
    public void stop() {
        // Because of that order, each launch's activity is destroyed before its cache service.
        shutdown.forEach(Runnable::run);
    }

    @Test
    public void loadsThePlaylistShowsItsTitlesAndATapDownloads() throws Exception {
        launch(Audioplayer.class);
        // The activity asks for a LOAD, which is then run by hand as the system would run the
        // service.
        Intent load = started(AudioplayerPlaylistManager.class);
        assertEquals(PREFIX + "action.LOAD", load.getAction());
        // onHandleIntent is called directly, so the load completes on this thread before idle().
        Robolectric.buildService(AudioplayerPlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        idle();
        Intent expand = started(AudioplayerPlaylistManager.class);
        assertEquals(PREFIX + "action.EXPAND", expand.getAction());
        // The expansion names the playlist resource arrays, the file playlist.dat and a save once
        // done.
        assertEquals(R.array.playlist_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertEquals(R.array.playlist_titles, expand.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        assertEquals(R.array.playlist_descriptions, expand.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(R.array.playlist_track_types, expand.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        assertEquals("playlist.dat", expand.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(expand.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
        // Loading set the root path that every track location is built from.
        assertEquals(ROOT, AudioplayerPlaylistManager.getLoadedPlaylist().rootPath);
        Robolectric.buildService(AudioplayerPlaylistManager.class, expand).create().get()
                .onHandleIntent(expand);
        idle();
        // One child per track once the expansion's broadcast has been handled.
        assertEquals(3, grid.getChildCount());
        assertEquals("Low tone", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("High tone", ((TextView) grid.getChildAt(2)).getText().toString());

        grid.getChildAt(0).performClick();
        // The tap starts a FileDownloader for the track's full location.
        assertEquals(ROOT + "track1.wav", started(FileDownloader.class)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Downloading Low tone", shadowOf(dialog).getMessage().toString());
        // A download of another track must leave the dialog open; only the tapped track's closes
        // it.
        send(AudioCacheService.BROADCAST_DOWNLOADED, ROOT + "track2.wav");
        assertTrue(dialog.isShowing());
        send(AudioCacheService.BROADCAST_DOWNLOADED, ROOT + "track1.wav");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineTapSaysSoInAToast() {
        launch(Audioplayer.class);
        stagePlaylist(0);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // With no active network the tap must toast and open no dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        grid.getChildAt(1).performClick();
        assertEquals("No network: Middle tone can't be downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large")
    public void largeScreenFitsTheColumnsToTheGridWidth() {
        // With the large qualifiers a 1600 px wide grid ends up with 4 columns instead of the 2 it
        // was given.
        assertEquals(4, spanOfGrid1600PxWide());
    }

    @Test
    public void normalScreenKeepsTheSpan() {
        // Without them the span stays at the 2 passed in.
        assertEquals(2, spanOfGrid1600PxWide());
    }

    @Test
    public void longPressShowsTheTagsOrTitleAndLocationOnly() throws Exception {
        launch(Audioplayer.class);
        stagePlaylist(0);
        // Tags only the middle track; the third stays untagged.
        tag(ROOT + "track2.wav", "Artist A", "Album B", "Recorded tone", "7");
        AlertDialog info = longPress(1);
        // The asserts expect the playlist title under Title and the tag given as title under
        // Description; the track number is not listed.
        assertEquals("Title: Middle tone\nArtist: Artist A\nAlbum: Album B\n"
                + "Description: Recorded tone\nLocation: " + ROOT + "track2.wav", message(info));
        // the time-out was removed: no toast comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Robolectric prepares a managed dialog only when it creates it
        player.removeDialog(2);
        // An untagged track shows only its title and location.
        assertEquals("Title: High tone\nLocation: " + ROOT + "track3.wav", message(longPress(2)));
        assertTrue(player.trackDetailsReady);
    }

    @Test
    public void unreadableTrackShowsItsErrorThenTimesOut() throws Exception {
        Audioplayer player = launch(Audioplayer.class);
        stagePlaylist(0);
        String location = ROOT + "track1.wav";
        // Makes reading track1's data throw, the path that leads to an error message and then a
        // time-out.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(location),
                new IllegalArgumentException("unreadable"));
        grid.getChildAt(0).performLongClick();
        AlertDialog retrieving = dialog(3);
        assertEquals("Retrieving track info…", message(retrieving));
        // The lookup runs off the main thread; await polls until it has recorded an error.
        await(() -> player.trackInfoError != null);
        // After TRACK_INFO_TEXT_MILLIS the error text shows in the same dialog 3, as the next
        // asserts check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TEXT_MILLIS));
        assertEquals("Unable to read " + location, message(retrieving));
        assertEquals(retrieving, dialog(3));

        // After TRACK_INFO_TIMEOUT_MILLIS the dialog closes and a toast reports the failure, with
        // no dialog 2 shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(dialog(3));
        assertNull(dialog(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherVersionShowsItsItemFieldsAndRecordsTheFileOnError() throws Exception {
        // Launched through the same helper, as Audioplayer_1589561000_a6856f73c8 extends
        // Audioplayer.
        Audioplayer_1589561000_a6856f73c8 other = launch(Audioplayer_1589561000_a6856f73c8.class);
        // Resource ids 40, 41 and 42, so the dialog has one to show.
        stagePlaylist(40);
        tag(ROOT + "track1.wav", "Artist A", "Album B", "Recorded tone", "7");
        // This dialog lists the tag given as title as Description, then Album, the track number as
        // Code and the resource id, with no Artist or Location.
        assertEquals("Title: Low tone\nDescription: Recorded tone\nAlbum: Album B\nCode: 7\n"
                + "Resource id: 40", message(longPress(0)));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ROOT + "track3.wav"),
                new IllegalArgumentException("unreadable"));
        grid.getChildAt(2).performLongClick();
        AlertDialog retrieving = dialog(3);
        // cached_file becomes non-null once the failed lookup has been recorded.
        await(() -> other.cached_file != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TEXT_MILLIS));
        assertEquals("Unable to read " + ROOT + "track3.wav", message(retrieving));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(dialog(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    private <T extends Audioplayer> T launch(Class<T> activityClass) {
        // A real AudioCacheService whose binder Robolectric hands to any bindService for that
        // component.
        ServiceController<AudioCacheService> cache =
                Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        shutdown.add(0, cache::destroy);
        shutdown.add(0, controller::destroy);
        T activity = controller.get();
        // Delivers what the activity posted while starting, such as its first service start.
        idle();
        player = activity;
        grid = activity.findViewById(R.id.tracks);
        return activity;
    }

    // Stages a playlist of the three tracks (resource ids from firstResourceId) and announces it.
    private void stagePlaylist(int firstResourceId) {
        // Playlist named "fullbas" rooted at ROOT, so the tracks are ROOT + "track1.wav" to ROOT +
        // "track3.wav".
        Playlist playlist = new Playlist("fullbas", ROOT);
        String[] titles = {"Low tone", "Middle tone", "High tone"};
        for (int i = 0; i < 3; i++) {
            AudioItem item = new AudioItem();
            item.title = titles[i];
            item.location = ROOT + "track" + (i + 1) + ".wav";
            // Zero keeps every id at 0; otherwise ids count up, e.g. 40 gives 40, 41, 42.
            item.resourceId = (firstResourceId == 0) ? 0 : firstResourceId + i;
            playlist.tracks.add(item);
        }
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
        // Announces the staged playlist with the manager's broadcast and no uri.
        send(PREFIX + "broadcast.PLAYLIST_LOADED", null);
    }

    private static void tag(String location, String artist, String album, String title, String number) {
        // Metadata is keyed by the track's location string.
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(location,
                MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, number);
    }

    // Long-presses a track; dialog 3 is up until dialog 2 takes its place.
    private AlertDialog longPress(int position) throws Exception {
        grid.getChildAt(position).performLongClick();
        assertEquals("Retrieving track info…", message(dialog(3)));
        // Polls until the background lookup has replaced the retrieving dialog.
        await(() -> dialog(3) == null);
        assertTrue(dialog(2).isShowing());
        return dialog(2);
    }

    // A managed dialog (Robolectric's removeDialog forgets it without dismissing it).
    private AlertDialog dialog(int id) {
        // Looked up by id each time, so it is null once the activity no longer holds that dialog.
        return (AlertDialog) shadowOf(player).getDialogById(id);
    }

    private int spanOfGrid1600PxWide() {
        // A bare activity hosts the grid, so only the layout manager and the screen qualifiers
        // decide the span.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // A fixed 1600 px width on every screen, so only the qualifiers differ between the two
        // tests.
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, 100));
        idle();
        assertEquals(1600, view.getWidth());
        int span = ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
        // attached again, the columns are worked out from the given count once more
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        idle();
        // The span must come out the same, e.g. 4 on a large screen must stay 4.
        assertEquals(span, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        return span;
    }

    private Intent started(Class<?> serviceClass) {
        Intent intent;
        // Skips intents for other services until one for serviceClass is found.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void send(String action, String uri) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // Idling lets the activity's receivers run before the caller asserts.
        idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for about 5 seconds (500 × 10 ms), idling the main looper between checks so posted
        // results run.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs only tasks due now; delayed ones need idleFor, as the time-out tests use.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
