/*
 * Answers whether the device is online, through a static context that must be set before the first
 * call; until then the answer is false.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /**
     * The app's context. Its callers take no Context, so AudioCacheService sets this in onCreate;
     * both callers run only with that service created (Radio10303 reads it while bound to it).
     */
    static Context appContext;

    private NetworkUtils() {
    }

    /**
     * True when the app's context has a connected network, so a download can start. False before
     * any context is set.
     */
    public static boolean isDownloadAllowed() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and an active network can still
        // be connecting, so both are checked.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
