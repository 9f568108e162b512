package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on the device's state.
 */
public final class DeviceChecks {

    private DeviceChecks() {
    }

    // A network the device is connected to (or connecting to) exists.
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    // The device may use a licence that must be checked online (flag 0x400): it can reach the
    // licence server, that is, a network is available.
    public static boolean isAllowed(Context context) {
        return isNetworkAvailable(context);
    }
}
