package com.quasatro.core.utils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QcmUtils {
    static final List<String> TYPING_TYPES = Arrays.asList("open", "fill_in_each_blank", "fill_in_all_blank",
            "enumerate_each", "enumerate_all", "speech_recognition", "jumbled_word", "jumbled_sentence");
    static final List<String> ORDERED_TYPES = Arrays.asList("put_in_order", "match_each_column", "match_all_column");

    public static List<Qcm.Proposition> getPropositionsWithTruth(Qcm qcm, boolean truth) {
        List<Qcm.Proposition> propositions = new ArrayList<>();
        for (Qcm.Proposition p : qcm.getPropositions()) {
            if (p.getTruth() == truth)
                propositions.add(p);
        }
        return propositions;
    }

    /**
     * The answers are typed: open questions, blanks, enumerations, and a choice type showing a
     * single proposition.
     */
    public static boolean isRequireTextTyping(Qcm qcm) {
        if (TYPING_TYPES.contains(qcm.getType()))
            return true;
        return (qcm.getType() == null || qcm.isType("auto") || qcm.isType("select_all")) && qcm.getPropositionCount() == 1;
    }

    /**
     * The answer is an order of the propositions.
     */
    public static boolean isOrderedType(Qcm qcm) {
        return ORDERED_TYPES.contains(qcm.getType());
    }

    /**
     * {successes, failures} of an exercise's answers. A typed answer succeeds when the
     * proposition's evaluator accepts it ("..._all" types accept the expected texts in any order)
     * and fails when typed otherwise; a choice succeeds on a true proposition and fails on a false
     * one; an order succeeds where an answer was put in its place.
     */
    public static int[] evaluate(Exercise exercise) {
        Qcm qcm = exercise.getQcm();
        List<Qcm.Proposition> expected = exercise.getCorrectAnswers();
        List<Qcm.Proposition> answers = exercise.getAnswers();
        int success = 0, failure = 0;
        if (isRequireTextTyping(qcm)) {
            boolean anyOrder = qcm.getType() != null && (qcm.getType().endsWith("_all") || qcm.isType("fill_in_all_blank"));
            List<Qcm.Proposition> unmatched = new ArrayList<>(expected);
            for (int i = 0; i < answers.size(); i++) {
                Qcm.Proposition answer = answers.get(i);
                if (answer.getLabel() == null || answer.getLabel().trim().isEmpty())
                    continue;
                Qcm.Proposition match = null;
                for (Qcm.Proposition p : anyOrder ? unmatched : expected.subList(i, i + 1)) {
                    if (p.getTruth() && Quasatro.retrievePropositionEvaluator(p).equals(p, answer)) {
                        match = p;
                        break;
                    }
                }
                if (match != null) {
                    unmatched.remove(match);
                    success++;
                } else
                    failure++;
            }
        } else if (isOrderedType(qcm)) {
            for (Qcm.Proposition answer : answers) {
                if (answer.getTruth())
                    success++;
            }
        } else {
            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).getTruth()) {
                    if (expected.get(i).getTruth())
                        success++;
                    else
                        failure++;
                }
            }
        }
        return new int[]{success, failure};
    }
}
