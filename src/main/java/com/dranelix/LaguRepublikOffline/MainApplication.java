package com.dranelix.LaguRepublikOffline;

import android.app.Application;

/**
 * The app's Application: hands its context to NetworkChecker.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service starts, so NetworkChecker is ready for them.
        NetworkChecker.init(this);
    }
}
