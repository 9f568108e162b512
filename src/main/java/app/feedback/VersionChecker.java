package app.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrozo.qcm.engines.QcmMaker;

/**
 * Tells the version code of the installed app (the feedback flows behave differently from
 * version 44 on).
 */
final class VersionChecker {
    private static VersionChecker instance;
    private final Context context;

    private VersionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker(QcmMaker.getInstance());
        }
        return instance;
    }

    /** The installed app's version code, or 0 when the package manager cannot tell it. */
    long getVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
