/*
 * Rebuilds a Test from a stored CopySheet and a Questionnaire, matching questions and propositions
 * by signature. restoreAsTest chooses which questions the Test gets and in what order, then
 * restores answers with Test.restoreState; restoreTestState copies a sheet's inputs, time left,
 * finalization state and extras onto the exercises of an existing Test. The remaining methods
 * format a sheet as text and read its marks.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Marks;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CopySheetUtils {

    public static Test restoreAsTest(CopySheet copySheet, Questionnaire q) {
        return restoreAsTest(copySheet, q, false);
    }

    /**
     * With qcmFirst the questionnaire's question order and its proposition order are kept, keeping
     * each proposition the sheet has an input for; otherwise both follow the sheet's order. In
     * either mode a question with no matching proposition keeps its full list, and a signature
     * shared by two sheets adds the question twice.
     */
    public static Test restoreAsTest(CopySheet copySheet, Questionnaire q, boolean qcmFirst) {
        final Test test = new Test(q
                , null,
                qcmFirst ? questionnaire1 -> {
                    List<Qcm> qcms = new ArrayList<>();
                    for (Qcm qcm : questionnaire1.getQcms()) {
                        for (CopySheet.Sheet q_sheet : copySheet.getSheets()) {
                            if (Objects.equals(qcm.getSignature(), q_sheet.getQcmSignature())) {
                                List<Qcm.Proposition> propositions = new ArrayList<Qcm.Proposition>();
                                for (Qcm.Proposition proposition : qcm.getPropositions()) {
                                    if (q_sheet.containsPropositionInput(proposition.getSignature())) {
                                        propositions.add(proposition);
                                    }
                                }
                                // setPropositions changes the Qcm object returned by getQcms, not
                                // a new one.
                                if (!propositions.isEmpty())
                                    qcm.setPropositions(propositions);
                                qcms.add(qcm);
                            }
                        }
                    }
                    return qcms;
                } : questionnaire2 -> {
                    List<Qcm> qcms = new ArrayList<>();
                    for (CopySheet.Sheet q_sheet : copySheet.getSheets()) {
                        for (Qcm qcm : questionnaire2.getQcms()) {
                            if (Objects.equals(qcm.getSignature(), q_sheet.getQcmSignature())) {
                                List<Qcm.Proposition> propositions = new ArrayList<Qcm.Proposition>();
                                for (CopySheet.Input input : q_sheet.getInputs()) {
                                    for (Qcm.Proposition proposition : qcm.getPropositions()) {
                                        if (Objects.equals(input.getPropositionSignature(), proposition.getSignature())) {
                                            propositions.add(proposition);
                                        }
                                    }
                                }
                                if (!propositions.isEmpty())
                                    qcm.setPropositions(propositions);
                                qcms.add(qcm);
                            }
                        }
                    }
                    return qcms;
                });

        test.restoreState(copySheet);
        return test;
    }

    /**
     * Four lines: title with code version, id, time left in milliseconds and creation date.
     */
    public static String toHumanReadableString(CopySheet r) {
        return "Title: " + r.getTitle() + " (" + r.getQuestionnaireCodeVersion() + ")" +
                "\nId: [" + r.getId() + "]" +
                "\nTime Left: " + r.getTimeLeftMillisec() +
                "\nDate: " + r.getCreatedAt();
    }

    /**
     * Uses the Test(q) constructor, so questions are not reordered to follow the sheet as
     * restoreAsTest can do.
     */
    public static List<Exercise> getExercises(CopySheet copySheet, Questionnaire q) {
        Test test = new Test(q);
        test.restoreState(copySheet);
        return test.getExercises();
    }


    public static void restoreTestState(Test test, CopySheet copySheet) {
        for (Exercise entry : test.getExercises()) {
            // An exercise with no sheet for its signature keeps its current state.
            CopySheet.Sheet q_sheet = copySheet.getSheetByQcmSignature(entry.getQcmSignature());
            if (q_sheet == null)
                continue;

            entry.setProspected(q_sheet.isProspected());
            // && binds before ||, so auto or select_all questions with exactly one proposition,
            // and every open question, take the first input's label as the answer; all other types
            // copy truth and label from each input onto the answer with the same proposition
            // signature.
            if (("auto".equals(entry.getQcmType()) || "select_all".equals(entry.getQcmType())) && entry.getPropositionCount() == 1 || "open".equals(entry.getQcmType())) {
                entry.setAnswer(q_sheet.getInput(0).getLabel());
            } else {
                for (Qcm.Proposition a : entry.getAnswers()) {
                    for (CopySheet.Input i : q_sheet.getInputs()) {
                        if (i.getPropositionSignature().equals(a.getSignature())) {
                            a.setTruth(i.getTruth());
                            a.setLabel(i.getLabel());
                        }
                    }
                }
            }
        }
        // Time left, finalization state and extras are copied even when no exercise matched a
        // sheet.
        test.timeLeft = copySheet.getTimeLeftMillisec();
        test.state = copySheet.getFinalizationState();
        test.putExtras(copySheet.getExtras());
    }

    @Deprecated
    public static Marks getMarks(CopySheet sheet) {
        // A null sheet gives Marks(0, 0).
        return sheet != null ? sheet.getMarks() : new Marks(0, 0);
    }
}
