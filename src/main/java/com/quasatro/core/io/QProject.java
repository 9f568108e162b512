package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;

import java.util.List;

/**
 * A package stored as a folder, its entries being the folder's files.
 */
public class QProject extends QcmFile {
    public QProject(QSystem system, String uriString, QSummary summary, List<Qcm> qcms) {
        super(system, uriString, summary, qcms);
    }
}
