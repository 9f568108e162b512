/*
 * Shares qcm packages by building ACTION_SEND or ACTION_SEND_MULTIPLE intents and starting them
 * from the current activity, or from the QcmMaker instance when there is none. Both share methods
 * pass each package through toShareableUri, grant read permission on the uris and start the intent
 * through start. Failures to start become IOException, and a single send can delete the package
 * first.
 */
package data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends qcm packages to other apps: file paths go through the app's file provider, documents
 * as they are.
 */
public class PackageSharer {
    static final String MIME_TYPE = "application/qcm";

    /**
     * Sends the package, straight to the app of that package name when it is installed, else
     * through the chooser. When sending fails, the package is deleted if asked.
     */
    public void sharePackageTo(QPackage qPackage, boolean deleteIfFailed, String targetPackageName) throws IOException {
        Context context = context();
        Uri uri = toShareableUri(context, qPackage);
        // The data too: this app's previewer reads a SEND intent's package from its data.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setDataAndType(uri, MIME_TYPE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, qPackage.getSummary().getTitle())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (targetPackageName != null && isInstalled(context, targetPackageName)) {
            send.setPackage(targetPackageName);
        }
        try {
            // The intent goes straight to the app only when setPackage ran; for example, a target
            // that is not installed leaves getPackage null, so the chooser wraps it.
            start(context, send.getPackage() != null ? send : Intent.createChooser(send, null));
        } catch (RuntimeException e) {
            // Any RuntimeException, ActivityNotFoundException included, lands here, and the
            // package is deleted before the IOException is thrown.
            if (deleteIfFailed) {
                qPackage.delete();
            }
            throw new IOException("Unable to share " + qPackage.getUriString(), e);
        }
    }

    /**
     * Sends the packages together through the chooser.
     */
    public void shareAllPackages(List<QPackage> packages) throws IOException {
        Context context = context();
        ArrayList<Uri> uris = new ArrayList<>();
        for (QPackage qPackage : packages) {
            uris.add(toShareableUri(context, qPackage));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(MIME_TYPE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Only ActivityNotFoundException is turned into an IOException; other runtime errors
            // pass through unchanged.
            start(context, Intent.createChooser(send, null));
        } catch (ActivityNotFoundException e) {
            throw new IOException("No app can receive the packages", e);
        }
    }

    static Uri toShareableUri(Context context, QPackage qPackage) {
        Uri uri = Uri.parse(qPackage.getUriString());
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            // A bare path or file uri becomes a content uri under the authority "<app
            // package>.provider.file", so the receiver can read it; content uris are returned as
            // they are.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider.file", new File(uri.getPath()));
        }
        return uri;
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static Context context() {
        Activity activity = QcmMaker.getInstance().getCurrentActivity();
        return activity != null ? activity : QcmMaker.getInstance();
    }

    static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
