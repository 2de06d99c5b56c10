/*
 * Static connectivity check: init stores a context once, and isConnected asks ConnectivityManager
 * for the active network on every call.
 */
package com.melsatec.terimeri.fullbas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. The app hands it its context where it starts.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Storing the application context rather than the caller's keeps this static field from
        // holding on to an activity.
        NetworkChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // Before init it reports offline instead of failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
