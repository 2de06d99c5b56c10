/*
 * Runs the same rule and error-path tests against three playlist manager classes. The parameter m
 * picks the class. Because the classes differ in accessor names, every static or instance method
 * is reached by reflection through call. setUp registers one local receiver for all five result
 * broadcasts and stages a playlist with distinctive paths and options. Each test then feeds
 * intents to onHandleIntent on the test thread and drains the main looper. Finally it reads the
 * action, STATUS and PLAYLIST_ID extras of the broadcasts it collected.
 */
package com.melsatec.terimeri.fullbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules and error paths of the three playlist managers (A, B, C). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All three managers share these extra keys, while each reports its own action prefix.
     */
    private static final String X = "com.melsatec.terimeri.fullbas.PlaylistManager.extra.";

    @Parameters(name = "manager {0}")
    public static List<Object[]> managers() {
        // Each value is an index into the class list built in setUp.
        return Arrays.asList(new Object[][] {{0}, {1}, {2}});
    }

    private final int m;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private Class<? extends IntentService> manager;
    private String prefix;
    private IntentService service;
    private Playlist staged;

    public PlaylistManagersTest(int m) {
        this.m = m;
    }

    @Before
    public void setUp() {
        // The order matters: index 0 is the one whose accessors use "Loaded" instead of "Current".
        manager = Arrays.<Class<? extends IntentService>>asList(AudioplayerPlaylistManager.class,
                Audioplayer_1589559617_f5b5f83373_PlaylistManager.class,
                Audioplayer_1589561309_48a0646c9a_PlaylistManager.class).get(m);
        // Passing a null target works only because getActionPrefix is invoked as a static method.
        prefix = (String) call(null, "getActionPrefix");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every outcome, errors included, is one of these five actions, so each handled intent
        // leaves at least one entry in got.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // create() only runs onCreate; intents reach the service later through handle.
        service = Robolectric.buildService(manager).create().get();
        // The distinct path and options strings let the expand test show that these fields carry
        // over to the expanded playlist.
        staged = new Playlist("list", "http://127.0.0.1/");
        staged.dataPath = "d";
        staged.tempPath = "t";
        staged.cachePath = "c";
        staged.options = "o";
        stage(staged);
    }

    /**
     * Matches on name alone: the first declared method with that name is invoked with the given
     * arguments. A name that is not found fails the test with that name as the message.
     */
    private Object call(Object target, String name, Object... args) {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    private void stage(Playlist playlist) {
        call(null, m == 0 ? "setLoadedPlaylist" : "setCurrentPlaylist", playlist);
    }

    private Playlist current() {
        return (Playlist) call(null, m == 0 ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    private Intent act(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
    }

    /**
     * The titles id is a parameter so a test can pass an array that does not line up with the
     * other three.
     */
    private Intent expand(int titles) {
        return act("EXPAND", "list").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        call(service, "onHandleIntent", intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast's name, status and playlist id; the last one's when index is -1. */
    private String sent(int index) {
        // With three broadcasts collected, an index of -1 reads got.get(2).
        Intent i = got.get(index < 0 ? got.size() - 1 : index);
        // A missing extra prints as "null", as in "broadcast.PLAYLIST_SAVED null null".
        return i.getAction().substring(prefix.length()) + " " + i.getStringExtra(X + "STATUS")
                + " " + i.getStringExtra(X + "PLAYLIST_ID");
    }

    /**
     * The check is a static method taking a Context. Joining three calls gives strings such as
     * "LES" or "".
     */
    private String flag(String check, String letter) {
        return (Boolean) call(null, check, app) ? letter : "";
    }

    @Test
    public void expandsSavesAndLoadsFreshOrStale() throws Exception {
        List<String> seen = new ArrayList<>();
        // Each status written to the preferences is recorded together with the busy flags seen at
        // that moment, so the log shows which flags were set while each status was written.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                seen.add(prefs.getString(key, "") + ":" + flag("isLoading", "L")
                        + flag("isExpanding", "E") + flag("isSaving", "S"));
        // The preferences file is named after the action prefix with its last character removed.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .registerOnSharedPreferenceChangeListener(listener);

        handle(expand(R.array.playlist_titles));
        assertEquals("broadcast.PLAYLIST_EXPANDED null list", sent(0));
        assertEquals("broadcast.PLAYLIST_SAVED null null", sent(-1));
        Playlist expanded = current();
        assertSame(expanded, AudioService.getPlaylist());
        // The third track's location is the staged base URL plus its file entry, and the staged
        // paths and options are still present.
        assertEquals("d t c o http://127.0.0.1/track3.wav High tone", expanded.dataPath + " "
                + expanded.tempPath + " " + expanded.cachePath + " " + expanded.options + " "
                + expanded.tracks.get(2).location + " " + expanded.tracks.get(2).title);
        // Saving under the name "copy" leaves "list" older, so the stale check further down can
        // use it.
        handle(act("SAVE", "copy"));
        assertEquals("broadcast.PLAYLIST_SAVED null null", sent(-1));

        stage(null);
        handle(act("LOAD", "copy").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("broadcast.PLAYLIST_LOADED null list", sent(-1));
        assertEquals(3, current().tracks.size());
        assertSame(current(), AudioService.getPlaylist());
        // After 20 ms, the file "list" is older than the 10 ms limit given next, so that load is
        // reported STALE. The load from "copy" with a 60 s limit was reported FRESH.
        Thread.sleep(20);
        handle(act("LOAD", "list").putExtra(X + "MAX_AGE_MILLISECS", 10L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE null", sent(-1));
        // Each job logs a busy status with its flags set, then a final status with every flag
        // clear; during expanding, all three flags read true.
        assertEquals("[EXPANDING:LES, EXPANDED:, SAVING:S, SAVED:, SAVING:S, SAVED:, LOADING:L,"
                + " FRESH:, LOADING:L, STALE:]", seen.toString());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // An empty name raises ERROR, while a missing file (NOT_FOUND) or unreadable content
        // (ERROR_LOADING) gives PLAYLIST_NOT_LOADED.
        handle(act("LOAD", ""));
        assertEquals("broadcast.ERROR ERROR_LOADING null", sent(-1));
        handle(act("LOAD", "none"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND null", sent(-1));
        try (FileOutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        handle(act("LOAD", "bad"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING null", sent(-1));
    }

    @Test
    public void expandAndSaveFailWithoutLinedUpArraysOrAPlaylist() {
        // This system array does not line up with the app's arrays, so expand fails and the staged
        // playlist remains current.
        handle(expand(android.R.array.phoneTypes));
        assertEquals("broadcast.ERROR ERROR_EXPANDING list", sent(-1));
        assertSame(staged, current());
        stage(null);
        // With nothing staged, the arrays alone are not enough, and the error carries no playlist
        // id.
        handle(expand(R.array.playlist_titles));
        assertEquals("broadcast.ERROR ERROR_EXPANDING null", sent(-1));
        handle(act("SAVE", "list"));
        assertEquals("broadcast.ERROR ERROR_SAVING null", sent(-1));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        // A successful save yields valid playlist bytes to feed through the pipe later.
        handle(act("SAVE", "list"));
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("list").toPath());
        File pipe = app.getFileStreamPath("pipe");
        // Opening a named pipe blocks until both a reader and a writer are present. The load
        // therefore sits between opening the file and reading it while CANCEL is sent.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        stage(null);
        // Clearing AudioService's playlist lets the final null checks show that the cancelled load
        // handed nothing on.
        AudioService.onPlaylistLoaded(null);
        Thread loading = new Thread(() -> {
            try {
                call(service, "onHandleIntent", act("LOAD", "pipe"));
            } finally {
                // Lets the writer below go on if the load never opened the file.
                try {
                    new RandomAccessFile(pipe, "rw").close();
                } catch (Exception ignored) {
                }
            }
        });
        loading.start();
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // The load has opened the file and waits for its content.
            service.onStartCommand(act("CANCEL", null), 0, 2);
            out.write(saved);
        }
        // The 10 s cap stops a load that never returns from hanging the test.
        loading.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR CANCELLED_LOADING null", sent(-1));
        assertNull(current());
        assertNull(AudioService.getPlaylist());

        stage(staged);
        // Counting first lets sent(before) read the first broadcast this expand sends.
        int before = got.size();
        // No new CANCEL is sent here, yet the test expects this expand to be cancelled too.
        handle(expand(R.array.playlist_titles));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING list", sent(before));
        assertSame(staged, current());
    }
}
