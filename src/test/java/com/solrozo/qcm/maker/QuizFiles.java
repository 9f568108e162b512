package com.solrozo.qcm.maker;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import java.io.File;

/**
 * The quiz the tests play: two questions ("One", "Two"), each with a right "yes" and a wrong "no".
 */
public final class QuizFiles {

    private QuizFiles() {
    }

    /**
     * A new, not yet saved package at that place, its questions lasting that long in all (ms).
     */
    public static QcmFile twoQuestions(File file, long duration) throws Exception {
        QcmFile qcmFile = Quasatro.newQcmFile(file);
        qcmFile.getConfig().setDuration(duration);
        for (String question : new String[]{"One", "Two"}) {
            Qcm qcm = new Qcm();
            qcm.getQuestion().setLabel(question);
            qcm.getPropositions().add(new Qcm.Proposition("yes", true));
            qcm.getPropositions().add(new Qcm.Proposition("no", false));
            qcmFile.getQcmList().add(qcm);
        }
        return qcmFile;
    }
}
