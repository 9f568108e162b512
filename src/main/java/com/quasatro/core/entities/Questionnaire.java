/*
 * Pairs a QSummary with its list of qcms. Title, sound and config are read from the summary, which
 * is not checked for null.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.QcmProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The qcms of a package under its summary.
 */
public class Questionnaire implements QcmProvider {
    final QSummary summary;
    final List<Qcm> qcms;

    public Questionnaire(QSummary summary, List<Qcm> qcms) {
        this.summary = summary;
        // A given list is kept as the same object, so getQcms and addQcmList act on the caller's
        // list. A null list gives a fresh empty one.
        this.qcms = qcms != null ? qcms : new ArrayList<>();
    }

    public QSummary getSummary() {
        return summary;
    }

    public QSummary.Config getConfig() {
        return summary.getConfig();
    }

    public String getTitle() {
        return summary.getTitle();
    }

    public String getSoundUri() {
        return summary.getSoundUri();
    }

    @Override
    public List<Qcm> getQcms() {
        return qcms;
    }

    @Override
    public Qcm getQcm(int index) {
        return qcms.get(index);
    }

    public int getQuestionCount() {
        return qcms.size();
    }

    public void addQcmList(List<Qcm> list) throws java.io.IOException {
        qcms.addAll(list);
    }
}
