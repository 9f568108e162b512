/*
 * Reads a handed-in test result back from JSON and answers questions about it. from() parses with
 * JsonConverter and rejects input that lacks a sheet list or a rating, so a sheet read that way
 * has both. The lookups scan the sheets or inputs in order and stop at the first match. The nested
 * Sheet and Input types hold each qcm's answers, and the fully-composed and flawless checks walk
 * every sheet.
 */
package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.exception.InvalidCopySheetException;
import json.JsonConverter;

/**
 * What a test run handed in: for each exercise the answers given (by proposition signature) and
 * their rating, with the time left and the state the run ended in. Its text form is JSON.
 */
public class CopySheet {
    public static final String TAG = "copy_sheet";

    String id;
    String title;
    String questionnaireId;
    int questionnaireCodeVersion;
    String createdAt;
    long timeLeftMillisec;
    long elapsedTimeMillisec;
    int finalizationState;
    Bundle extras = new Bundle();
    /**
     * Starts empty, but from() still rejects a parsed sheet where this field came out null.
     */
    List<Sheet> sheets = new ArrayList<>();
    Rating rating;

    CopySheet() {
    }

    /**
     * Converter runtime failures become InvalidCopySheetException carrying the parser's message. A
     * null result, or one missing its sheet list or rating, is rejected the same way, since
     * getMarks and isExercisesFlawless read those without checking.
     */
    public static CopySheet from(String json) throws InvalidCopySheetException {
        CopySheet copySheet;
        try {
            copySheet = new JsonConverter().fromJson(json, CopySheet.class);
        } catch (RuntimeException e) {
            throw new InvalidCopySheetException("Not a copy sheet: " + e.getMessage());
        }
        if (copySheet == null || copySheet.sheets == null || copySheet.rating == null)
            throw new InvalidCopySheetException("Not a copy sheet");
        return copySheet;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public int getQuestionnaireCodeVersion() {
        return questionnaireCodeVersion;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getTimeLeftMillisec() {
        return timeLeftMillisec;
    }

    public int getFinalizationState() {
        return finalizationState;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    /**
     * Compares with Objects.equals, so a null signature matches a sheet whose signature is null.
     * Returns the first match in list order, or null when there is none.
     */
    public Sheet getSheetByQcmSignature(String signature) {
        for (Sheet sheet : sheets) {
            if (Objects.equals(sheet.qcmSignature, signature))
                return sheet;
        }
        return null;
    }

    public Rating getRating() {
        return rating;
    }

    /**
     * The rating, read for its success ratio.
     */
    public Rating getScore() {
        return rating;
    }

    /**
     * The rating as whole marks.
     */
    @Deprecated
    public Marks getMarks() {
        // Each bound is rounded to the nearest whole mark before the cast. For example, reached
        // 7.5 out of 19.6 gives 8 out of 20.
        return new Marks((int) Math.round(rating.getReachedMarks()), (int) Math.round(rating.getMaximumMarks()), rating.hasBeenCanceled());
    }

    /**
     * True for an empty sheet list, since no sheet can fail the check.
     */
    public boolean isExercisesFullyComposed() {
        for (Sheet sheet : sheets) {
            if (!sheet.isComposed())
                return false;
        }
        return true;
    }

    /**
     * Also true when there are no sheets; stops at the first sheet whose rating is not total.
     */
    public boolean isExercisesFlawless() {
        for (Sheet sheet : sheets) {
            if (!sheet.getRating().isTotal())
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Writes every field with the same JsonConverter that from() reads with.
        return new JsonConverter().toJson(this);
    }

    /**
     * The answers handed in for one qcm.
     */
    public static class Sheet {
        String qcmSignature;
        boolean prospected;
        boolean composed;
        Rating rating;
        List<Input> inputs = new ArrayList<>();

        Sheet() {
        }

        public String getQcmSignature() {
            return qcmSignature;
        }

        public boolean isProspected() {
            return prospected;
        }

        public boolean isComposed() {
            return composed;
        }

        public Rating getRating() {
            return rating;
        }

        public List<Input> getInputs() {
            return inputs;
        }

        public Input getInput(int index) {
            return inputs.get(index);
        }

        /**
         * Scans the inputs in order and returns true at the first one carrying the signature; an
         * empty input list gives false.
         */
        public boolean containsPropositionInput(String propositionSignature) {
            for (Input input : inputs) {
                if (Objects.equals(input.propositionSignature, propositionSignature))
                    return true;
            }
            return false;
        }
    }

    /**
     * The answer to one proposition: chosen or not, and the text typed.
     */
    public static class Input {
        String propositionSignature;
        String label;
        boolean truth;

        Input(String propositionSignature, String label, boolean truth) {
            this.propositionSignature = propositionSignature;
            this.label = label;
            this.truth = truth;
        }

        public String getPropositionSignature() {
            return propositionSignature;
        }

        public String getLabel() {
            return label;
        }

        public boolean getTruth() {
            return truth;
        }
    }
}
