package com.dranelix.LaguRepublikOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, with the context that MainApplication hands it.
 */
public final class NetworkChecker {

    /**
     * Volatile, so a context set on the main thread is seen from any thread. MainApplication
     * passes itself, and it lives as long as the process.
     */
    private static volatile Context context;

    private NetworkChecker() {
    }

    static void init(Context c) {
        context = c;
    }

    /**
     * @return whether a network is connected; false before init
     */
    public static boolean isConnected() {
        NetworkInfo info = getConnectedNetwork();
        return info != null;
    }

    /**
     * @return whether the connected network is Wi-Fi
     */
    public static boolean isOnWifi() {
        NetworkInfo info = getConnectedNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getConnectedNetwork() {
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is reported but not yet connected counts as offline.
        return info != null && info.isConnected() ? info : null;
    }
}
