package device;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.SecureStore;

/**
 * The id of this device, made once and kept, so it stays the same across launches.
 */
public final class DeviceRegistry {
    static DeviceRegistry instance;

    private DeviceRegistry() {
    }

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null)
            instance = new DeviceRegistry();
        return instance;
    }

    public String getDeviceId() {
        return SecureStore.loadInstanceId(QcmMaker.getInstance(), "device_registry");
    }
}
