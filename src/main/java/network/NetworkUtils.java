/*
 * Tells whether the device's active network reports the internet capability, by reading the
 * connectivity service's capabilities for that network.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's network state.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    /**
     * Whether the active network reaches the internet.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as not connected, before any
        // capabilities are looked up.
        if (manager == null || manager.getActiveNetwork() == null)
            return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
