package device;

import android.os.Build;

import java.util.UUID;

/**
 * An id for the device taken from its build properties, for when the system gives no ANDROID_ID.
 * The same device gives the same id on every call.
 */
public final class DeviceIdSource {

    private DeviceIdSource() {
    }

    public static String getId() {
        String properties = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        if (properties.replace("unknown", "").isEmpty())
            return null;
        return UUID.nameUUIDFromBytes(properties.getBytes()).toString();
    }
}
