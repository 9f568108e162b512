package com.solrozo.qcm.workers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.List;

import cache.CacheStore;
import data.DataManager;

/**
 * Scans the device for quiz packages in the background and indexes them: the storage folders
 * through the file system (package scan), then the folders granted through the document provider
 * (media scan). It keeps when a scan was last asked for and when
 * each scan last ended, for the list pages to decide how deep to refresh.
 */
public class QMService extends Service {
    static volatile boolean running;

    static CacheStore store() {
        return DataManager.getStore("qm_service");
    }

    public static boolean isRunning() {
        return running;
    }

    public static long getLastScheduled() {
        return store().getLong("last_scheduled", -1);
    }

    public static long getLastPackageScanTime() {
        return store().getLong("last_package_scan", -1);
    }

    public static long getLastMediaScanTime() {
        return store().getLong("last_media_scan", -1);
    }

    public static void start(Context context) {
        store().putLong("last_scheduled", System.currentTimeMillis());
        context.startService(new Intent(context, QMService.class));
    }

    /**
     * Storage access was just granted: what could not be read before is scanned now.
     */
    public static void onPermissionGranted(Context context) {
        start(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            new Thread(this::scan, "qm-service-scan").start();
        }
        return START_NOT_STICKY;
    }

    void scan() {
        try {
            DataManager manager = DataManager.getInstance();
            manager.scanFiles(null, false, null);
            store().putLong("last_package_scan", System.currentTimeMillis());
            List<Uri> folders = QcmMaker.getWorkspace().getPersistedFolders();
            if (!folders.isEmpty())
                manager.scanUris(folders.toArray(new Uri[0]), null);
            store().putLong("last_media_scan", System.currentTimeMillis());
        } finally {
            running = false;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the service unless it runs already.
     */
    public static void ensureRunning(Context context) {
        if (!isRunning())
            start(context);
    }
}
