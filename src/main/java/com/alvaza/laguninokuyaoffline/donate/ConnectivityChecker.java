/*
 * Asks the system ConnectivityManager, through the application context from AudioApplication,
 * whether the active network is connected.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable, and so does a missing
        // manager.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
