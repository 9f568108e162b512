/*
 * Activity with no lasting role: for a VIEW intent or one with no action, and only if
 * AccessChecker allows, it starts a download of the intent's data uri and shows a toast; it then
 * finishes either way. With a destination dir type extra, the file goes to that public external
 * directory under the sub path, or under the uri's last segment. Otherwise downloadFile targets
 * the workspace directory when the workspace uses external storage, or else the public Downloads
 * directory, and opens the uri in a browser when downloading is not possible. The static methods
 * return a DownloadManager id, 0 after handing off to a browser, or -1 on failure.
 */
package com.solrozo.qcm.activities;

import app.io2.FileAccess;

import access.AccessChecker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadToOpenActivity extends AppCompatActivity {

    /**
     * Intent extra keys: a public-directory type for Environment and an optional path inside it.
     */
    public static String EXTRA_DIR_TYPE = "destinationDirType";
    public static String EXTRA_DIR_SUB_PATH = "destinationDirSubPath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.downloadToOpenLayout);

        Intent intent = getIntent();
        // Intents with any other action skip straight to finish.
        if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_VIEW)) {
            boolean allowed = AccessChecker.isAllowed(this);

            if (allowed) {
                Uri dataUri = intent.getData();
                String destinationDirType = intent.getStringExtra(EXTRA_DIR_TYPE);
                String destinationDirSubPath = intent.getStringExtra(EXTRA_DIR_SUB_PATH);

                long downloadID;
                if (!TextUtils.isEmpty(destinationDirType))
                    downloadID = enqueueDownload(this, dataUri, destinationDirType, TextUtils.isEmpty(destinationDirSubPath) ? dataUri.getLastPathSegment() : destinationDirSubPath);
                else
                    downloadID = downloadFile(this, dataUri);

                int reasonString = StringResources.downloadStarted;
                // Only a negative id counts as a failure, so the 0 returned after a browser
                // hand-off still shows "download started".
                if (downloadID < 0) {
                    reasonString = StringResources.operationFailed;
                }
                ToastUtils.makeToastFromResource(this, reasonString, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeToastFromResource(this, StringResources.accessDenied, Toast.LENGTH_LONG).show();
            }
        }

        finish();
    }

    public static final long downloadFile(Context context, Uri dataUri) {
        if (QcmMaker.getWorkspace().usesExternalStorage()) {
            return enqueueInAppDir(context, dataUri);
        } else
            return downloadOrBrowse(context, dataUri);
    }

    /**
     * Returns -1 when the public directory lies outside external storage or the sub path leaves it
     * (for example "../x"); any exception, including an IOException while resolving paths, also
     * gives -1.
     */
    public static final long enqueueDownload(Context context, Uri dataUri, String dir, String subPath) {
        try {
            File publicDir = Environment.getExternalStoragePublicDirectory(dir);
            if (!isWithin(Environment.getExternalStorageDirectory(), publicDir)
                    || !isWithin(publicDir, new File(publicDir, subPath))) {
                return -1;
            }
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(dataUri);
            request.setDestinationInExternalPublicDir(dir, subPath);
            request.allowScanningByMediaScanner();
            // The notification stays visible during the download and after it completes.
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            return ((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Compares canonical paths with a trailing separator in the prefix. With base "/sd/Download",
     * "/sd/Download/a.cpsx" passes but "/sd/Downloads/a" fails; the base itself passes.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Enqueues to the public Downloads directory when FileAccess allows it; otherwise it passes
     * the uri to a browsable VIEW activity and returns 0, or -1 if that start fails.
     */
    public static final long downloadOrBrowse(Context context, Uri dataUri) {
        if (FileAccess.canDownload(context)) {
            return enqueueDownload(context, dataUri, Environment.DIRECTORY_DOWNLOADS, dataUri.getLastPathSegment());
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(dataUri);
                context.startActivity(intent);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Removes the external-storage root from the workspace path and uses the first remaining
     * segment as the public directory. With root "/storage/emulated/0" and workspace
     * "/storage/emulated/0/Work/data", the dir is "Work" and the sub path is "/data/a.cpsx". With
     * fewer than two segments, the file goes to Downloads under its own name.
     */
    public static final long enqueueInAppDir(Context context, Uri dataUri) {
        File inAppDir = QcmMaker.getWorkspace().getWorkspaceDir();
        File extDir = Environment.getExternalStorageDirectory();
        String pushPathString = inAppDir.getAbsolutePath().replaceFirst(extDir.getAbsolutePath(), "");

        Uri pushDir = Uri.parse(pushPathString);

        List<String> dirSegements = pushDir.getPathSegments();

        String dir, subPath;
        dir = Environment.DIRECTORY_DOWNLOADS;
        subPath = dataUri.getLastPathSegment();

        if (dirSegements.size() > 1) {
            dir = dirSegements.get(0);
            subPath = pushDir.getPath().replaceFirst("/" + dir, "") + "/" + subPath;
        }

        return enqueueDownload(context, dataUri, dir, subPath);
    }

}
