package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.QcmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One qcm as a test shows it: the propositions it shows (with their truths) and the answers
 * given to them, in the same order.
 */
public class Exercise {
    final String id;
    final Qcm qcm;
    final List<Qcm.Proposition> correctAnswers;
    final List<Qcm.Proposition> answers = new ArrayList<>();
    boolean prospected;
    Bundle extras = new Bundle();

    /**
     * qcm holds the propositions to show, in the order to show them.
     */
    public Exercise(String id, Qcm qcm) {
        this.id = id;
        this.qcm = qcm;
        this.correctAnswers = qcm.getPropositions();
        reset();
    }

    public String getId() {
        return id;
    }

    public Qcm getQcm() {
        return qcm;
    }

    public Qcm.Question getQuestion() {
        return qcm.getQuestion();
    }

    public String getQcmType() {
        return qcm.getType();
    }

    public String getQcmSignature() {
        return qcm.getSignature();
    }

    public Qcm.Comment getFirstComment() {
        return qcm.getFirstComment();
    }

    public boolean isCaseSensitive() {
        return qcm.isCaseSensitive();
    }

    public int getPropositionCount() {
        return correctAnswers.size();
    }

    public boolean hasProposition() {
        return !correctAnswers.isEmpty();
    }

    /**
     * The shown propositions as written, with their truths.
     */
    public List<Qcm.Proposition> getCorrectAnswers() {
        return correctAnswers;
    }

    public Qcm.Proposition getCorrectAnswer(int index) {
        return correctAnswers.get(index);
    }

    /**
     * The answer to each shown proposition: its truth is the choice made, its label the text
     * typed where the type asks for typing.
     */
    public List<Qcm.Proposition> getAnswers() {
        return answers;
    }

    public Qcm.Proposition getAnswer(int index) {
        return answers.get(index);
    }

    /**
     * Types the answer of a single-answer exercise.
     */
    public void setAnswer(String label) {
        if (!answers.isEmpty())
            answers.get(0).setLabel(label);
    }

    /**
     * How many successes a flawless answer counts.
     */
    public int getExpectedSuccessCount() {
        if (QcmUtils.isOrderedType(qcm))
            return correctAnswers.size();
        return QcmUtils.getPropositionsWithTruth(qcm, true).size();
    }

    public boolean isProspected() {
        return prospected;
    }

    public void setProspected(boolean prospected) {
        this.prospected = prospected;
    }

    /**
     * Something was answered: a choice made or a text typed (for an ordering, the exercise was
     * seen).
     */
    public boolean isTreated() {
        if (QcmUtils.isOrderedType(qcm))
            return prospected;
        for (Qcm.Proposition answer : answers) {
            if (answer.getTruth() || (QcmUtils.isRequireTextTyping(qcm) && answer.getLabel() != null && !answer.getLabel().trim().isEmpty()))
                return true;
        }
        return false;
    }

    /**
     * Clears the answers: nothing chosen, nothing typed; an ordering starts again shuffled.
     */
    public void reset() {
        answers.clear();
        boolean typing = QcmUtils.isRequireTextTyping(qcm);
        for (Qcm.Proposition proposition : correctAnswers) {
            Qcm.Proposition answer = proposition.clone();
            answer.setTruth(false);
            if (typing)
                answer.setLabel("");
            answers.add(answer);
        }
        if (QcmUtils.isOrderedType(qcm) && answers.size() > 1)
            Collections.shuffle(answers, new Random());
        prospected = false;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }
}
