/*
 * Checks connectivity through the application-wide context from AudioPlayerApplication, so callers
 * pass no context.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether the device has a connected network. */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
