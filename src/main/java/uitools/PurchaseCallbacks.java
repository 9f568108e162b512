/*
 * Relays internet connectivity changes to registered callbacks. Each RestoreCallback gets its own
 * ConnectivityManager.NetworkCallback, registered for networks that offer internet. The map links
 * the two, so that unregister can hand the right NetworkCallback back to the system.
 */
package uitools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells registered callbacks when the connection to the internet comes back (true) or goes
 * (false), so purchases and licence checks can go on once the device is online again.
 */
public final class PurchaseCallbacks {

    /**
     * A concurrent map, so register and unregister can run on different threads.
     */
    static final Map<RestoreCallback, ConnectivityManager.NetworkCallback> registered = new ConcurrentHashMap<>();
    /**
     * Set by each register and used by unregister.
     */
    static ConnectivityManager connectivityManager;

    private PurchaseCallbacks() {
    }

    public interface RestoreCallback {
        void onRestore(boolean connected);
    }

    /**
     * A callback registered twice is told once.
     */
    public static void register(Context context, RestoreCallback callback) {
        // Null is ignored. A callback already in the map is not wrapped a second time.
        if (callback == null || registered.containsKey(callback))
            return;
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The system reports each network that meets the request, so with two networks up
                // the callback may hear true twice.
                callback.onRestore(true);
            }

            @Override
            public void onLost(Network network) {
                callback.onRestore(false);
            }
        };
        // Taken from the application context, so the manager does not hold on to the caller's
        // activity.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        registered.put(callback, networkCallback);
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public static void unregister(RestoreCallback callback) {
        // remove returns null for a callback that is not registered, so a second unregister does
        // nothing.
        ConnectivityManager.NetworkCallback networkCallback = callback != null ? registered.remove(callback) : null;
        if (networkCallback != null && connectivityManager != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
