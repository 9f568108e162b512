package connection;

import com.android.qmaker.core.entities.User;

import data.DataManager;
import device.DeviceChecks;

/**
 * Whether a signed-in account can reach its back end from this device.
 */
public final class NetworkStatus {

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    private NetworkStatus() {
    }

    /**
     * CONNECTED for an account while the device has a network, DISCONNECTED otherwise.
     */
    public static ConnectionState getConnectionState(User account) {
        return account != null && DeviceChecks.isNetworkAvailable(DataManager.getAppContext())
                ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }
}
