/*
 * Two kinds of help for packages: finding a package's local file from the scheme of its uri, and
 * merging several packages into a new one. The merged package is created and saved through the
 * system resolved for the target uri.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class QcmFileUtils {

    /**
     * The local file of a package, null when it is not on the local file system.
     */
    public static File getIOFile(QPackage qPackage) {
        String scheme = QFileUtils.createURI(qPackage.getUriString()).getScheme();
        // Only paths without a scheme and "file:" uris map to a file; any other scheme gives null.
        return scheme == null || "file".equals(scheme) ? DirectoryFileIoInterface.resolveFile(qPackage.getUriString()) : null;
    }

    public static boolean isLocatedReadOnlyIOFile(QcmFile file) {
        File ioFile = getIOFile(file);
        // A file that does not exist yet is not read-only.
        return ioFile != null && ioFile.exists() && !ioFile.canWrite();
    }

    /**
     * Writes at uri a new package under summary holding the qcms of every package (with the
     * resources they use), in order.
     */
    public static QPackage mergeQPackages(String uri, QSummary summary, QPackage... packages) throws IOException {
        // The target uri alone decides which system creates and saves the merged package.
        QSystem system = Quasatro.resolveQSystem(uri);
        QcmFile merged = system.create(uri, summary);
        for (QPackage qPackage : packages) {
            for (Qcm qcm : qPackage.getQuestionnaire().getQcms()) {
                // Copies are added, so the qcm objects of the source packages are not touched.
                Qcm copy = qcm.copy();
                merged.getQcmList().add(copy);
                for (String resource : copy.getResourceUris()) {
                    // Only resources under "res/" are copied; other uris stay in the qcm as they
                    // are.
                    if (!resource.startsWith("res/"))
                        continue;
                    QPackage.Section.Entry source = qPackage.getResource().getEntry(resource);
                    // The first package that supplies a resource path wins. A later package's file
                    // under the same path is not copied.
                    if (source != null && source.exists() && !merged.getResource().getEntry(resource).exists()) {
                        try (InputStream in = source.openInputStream()) {
                            merged.getResource().getEntry(resource).writeStream(in);
                        }
                    }
                }
            }
        }
        // Saved once, after every qcm and resource is in place.
        system.save(merged);
        return merged;
    }
}
