// The app's start: stubs/ served on 127.0.0.1:8000 (stand-in server for the tracks), Audioplayer run under Robolectric.
package com.melsatec.terimeri.fullbas;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The custom runner's static block sets the graphics mode before Robolectric starts. The
 * qualifiers fix a 360 by 640 dp hdpi screen, so layout and grid columns are the same on every
 * machine.
 */
@RunWith(Start.Runner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    // Draws real pixels where Robolectric has its native graphics (x86_64); elsewhere no PNG.
    public static class Runner extends RobolectricTestRunner {
        /**
         * Decided by the JVM's os.arch; png reads the same flag to skip drawing.
         */
        static final boolean NATIVE = System.getProperty("os.arch").matches("amd64|x86_64");

        static {
            if (NATIVE) {
                // A static initializer sets the property while the runner class loads, before any
                // Robolectric environment is created.
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    /**
     * The one AudioCacheService instance: binds receive its binder and host hands it the started
     * intents, so both paths share its state.
     */
    private AudioCacheService cache;
    private Audioplayer player;
    /**
     * Count of toasts already reported, so screen prints each newest toast once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // A backlog of 0 leaves the default; if the port is taken, create throws and the run stops
        // before the app starts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // Only the last path segment is used, so a GET for /a/b/one.wav serves stubs/one.wav.
            File file = new File("stubs", new File(exchange.getRequestURI().getPath()).getName());
            say("  server: GET " + exchange.getRequestURI() + (file.isFile() ? " -> stubs/" + file.getName() : " -> 404"));
            if (file.isFile()) {
                // Every stub goes out as audio/wav with its exact length, which FileDownloader
                // uses as the total for progress and for its completeness check.
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                // A length of -1 means no body, so the 404 has an empty response.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            run();
        } finally {
            // stop(0) closes at once, even when run throws, so the port is freed.
            server.stop(0);
        }
    }

    private void run() throws Exception {
        say("Server: stubs/ on http://127.0.0.1:8000/ (stand-in for the tracks' server)");
        // The service is created by hand and registered as the bind target before the activity is
        // set up, so any bind made then gets this instance's binder.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                cache.onBind(null));
        // setup drives create, start and resume; host then runs whatever services those steps
        // started.
        player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host();
        RecyclerView grid = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Only the grid children laid out so far are read, each as a TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        say("Screen: tracks " + titles);
        // Two tracks are needed: the first is tapped and the second is long-pressed.
        if (titles.size() >= 2) {
            say("Tap \"" + titles.get(0) + "\"");
            grid.getChildAt(0).performClick();
            screen();
            // Between the two looks, host runs the services the tap started, so the second look
            // shows their effect.
            host();
            screen();

            say("Long press \"" + titles.get(1) + "\"");
            grid.getChildAt(1).performLongClick();
            screen();
            // Polls up to 500 times, about 5 s of wall time, while dialog 3 exists. The sleep
            // gives the worker thread time, and idling the main looper runs what it posted.
            for (int i = 0; (i < 500) && (shadowOf(player).getDialogById(3) != null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            screen();
            if (shadowOf(player).getDialogById(3) != null) {
                say("(no track info yet: the time-out runs)");
                // Advancing the main looper's clock by the full time-out fires callbacks delayed
                // by that much, without waiting in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
                screen();
            }
        } else {
            say("(no tracks to tap: the playlist was neither loaded nor expanded)");
        }
        // Drawn after all interactions, so the image shows the final screen.
        png();
    }

    // The host's part that Robolectric leaves out: each service the app started is built and run.
    private void host() throws Exception {
        Intent intent;
        // Pending main-thread work runs first, and it may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents are taken one at a time until none are left, including ones started by services
        // run in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // its bind (no action) was played above
                if (intent.getAction() != null) {
                    // Intents with an action go to the live cache instance, the one clients are
                    // bound to.
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                say("  host runs " + name.substring(name.lastIndexOf('.') + 1) + " " + intent.getAction());
                // Any other service is built fresh for this single intent, so no state carries
                // over between its intents.
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                if (controller.get() instanceof IntentService) {
                    // onHandleIntent is protected, so it is called by reflection on this thread;
                    // IntentService's onStartCommand and worker thread are bypassed.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                } else {
                    controller.get().onStartCommand(intent, 0, 1);
                }
                controller.destroy();
            }
            // Idling again delivers that service's broadcasts and posts before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Prints the dialogs up and the latest toast shown since the last look.
    private void screen() {
        List<String> shown = new ArrayList<>();
        // The newest alert dialog is kept apart; if it turns out to be dialog 2 or 3 it is
        // cleared, so it is not printed twice.
        Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(player).getDialogById(id);
            if ((dialog != null) && dialog.isShowing()) {
                shown.add("dialog " + id + ": " + text(dialog));
            }
            latest = (dialog == latest) ? null : latest;
        }
        if ((latest != null) && latest.isShowing()) {
            shown.add("dialog: " + text(latest));
        }
        // Comparing against the last count means at most one toast line, the newest, is printed
        // per look.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        say("  screen: " + (shown.isEmpty() ? "the tracks, no dialog" : String.join("; ", shown)));
    }

    private static String text(Dialog dialog) {
        // A non-empty title is shown in brackets, and line breaks become " | " so each look stays
        // on one output line.
        CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
        return (((title != null) && (title.length() > 0)) ? "[" + title + "] " : "")
                + shadowOf((AlertDialog) dialog).getMessage().toString().replace("\n", " | ");
    }

    // The screen as a PNG: the grid, with dialog 2 drawn over it when it is up.
    private void png() throws Exception {
        if (!Runner.NATIVE) {
            say("(no PNG: Robolectric's native graphics are not built for this machine)");
            return;
        }
        View root = player.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shadowOf(player).getDialogById(2);
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            // Centers the dialog over the activity: a 300-pixel-wide dialog on the 540-pixel-wide
            // hdpi root is drawn 120 pixels in.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        // The path is relative to the working directory; if target is missing, FileOutputStream
        // throws FileNotFoundException.
        File file = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("Screen written to " + file.getPath());
    }

    /**
     * All narration goes to standard output, including lines from the server's thread.
     */
    private static void say(String line) {
        System.out.println(line);
    }
}
