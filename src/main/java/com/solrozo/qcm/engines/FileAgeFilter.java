/*
 * Decoder used as a delete filter. Directories are never stale; files are stale when their age,
 * counted back from the cleanup task's cutoff, reaches three days.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import com.quasatro.core.interfaces.Decoder;

class FileAgeFilter implements Decoder {
    final CacheCleanupTask task;
    long ageMillis;

    FileAgeFilter(CacheCleanupTask task) {
        this.task = task;
    }

    public Boolean isStale(File file) {
        if (file.isDirectory()) {
            return Boolean.FALSE;
        }

        // Files modified three days or more before the cutoff are stale
        ageMillis = task.cutoffMillis - file.lastModified();
        // The threshold is 259,200,000 ms, so a file modified exactly 72 hours before the cutoff
        // qualifies.
        return ageMillis >= 3 * 24L * 60 * 60000;
    }

    @Override
    public Object decode(Object o) {
        return isStale((File) o);
    }
}
