/*
 * Initialises NetworkChecker with the Application in onCreate, which Android runs before any
 * activity, service or receiver of the process.
 */
package com.melsatec.terimeri.fullbas;

import android.app.Application;

/**
 * The app's start in every process: hands NetworkChecker the application context before any
 * activity or service runs.
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
