package com.solrozo.qcm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Names of the apps installed on the device.
 */
public final class Packages {

    private Packages() {
    }

    /**
     * The label of the app with this package name when it is installed, else the name of the
     * edition of this app it is, else the package name itself.
     */
    public static String getAppName(Context context, String packageName) {
        if (packageName == null) {
            return AppLinkUtils.getEditionName(context, null);
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            String edition = AppLinkUtils.getEditionName(context, packageName);
            return edition != null ? edition : packageName;
        }
    }
}
