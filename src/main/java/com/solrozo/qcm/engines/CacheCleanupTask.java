/*
 * Deletes stale cache files through FileAgeFilter, which measures each file's age against this
 * task's cutoffMillis. It then records in the cache store when the pass ran.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import toolkit.FileUtils;

class CacheCleanupTask implements Runnable {
    final QcmMaker.EnsureEngineStartedProcess process;
    final long cutoffMillis;

    CacheCleanupTask(QcmMaker.EnsureEngineStartedProcess process, long cutoffMillis) {
        this.process = process;
        this.cutoffMillis = cutoffMillis;
    }

    @Override
    public void run() {
        File cacheRegularized = QcmMaker.getInstance().getCacheDir();
        if (FileUtils.getSize(cacheRegularized) > Integer.MIN_VALUE) {
            FileUtils.deleteMatching(cacheRegularized, true, new FileAgeFilter(this));
            // Records the wall-clock time of this pass, not cutoffMillis.
            QcmMaker.getInstance().getCacheStore().putLong("last_environment_regularization_time", System.currentTimeMillis());
        }
    }
}
