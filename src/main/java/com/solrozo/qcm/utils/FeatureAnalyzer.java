package com.solrozo.qcm.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The premium features a quiz uses, as found by an analysis of its questions: a Report lists one
 * Usage per feature met (its type, and for a question type the type itself as value). The premium
 * screens map each usage to the product that unlocks it.
 */
public final class FeatureAnalyzer {

    /** A premium question type; value is the type. */
    public static final int TYPE_QCM_TYPE = 1;
    /** A soundtrack set on the quiz ambiance. */
    public static final int TYPE_AMBIANCE_SOUNDTRACK = 2;
    /** Randomized questions. */
    public static final int TYPE_QUESTIONS_RANDOMIZATION = 4;
    /** Randomized proposals. */
    public static final int TYPE_PROPOSALS_RANDOMIZATION = 5;
    /** Input help on proposals. */
    public static final int TYPE_PROPOSAL_INPUT_HELP = 6;
    /** Case-sensitive answers. */
    public static final int TYPE_CASE_SENSITIVENESS = 7;
    /** Images in proposals. */
    public static final int TYPE_PROPOSAL_IMAGES = 8;
    /** Sounds in proposals. */
    public static final int TYPE_PROPOSAL_SOUNDS = 9;
    /** A non-default answer evaluation. */
    public static final int TYPE_ANSWER_EVALUATION = 10;

    private FeatureAnalyzer() {
    }

    /**
     * One premium feature met in the quiz.
     */
    public static class Usage {
        private final int type;
        /** The detail of the usage (the question type for TYPE_QCM_TYPE), null when none. */
        public final Object value;

        public Usage(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The usages found, in the order met.
     */
    public static class Report {
        private final List<Usage> items;

        public Report(List<Usage> items) {
            this.items = items == null ? Collections.<Usage>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(items));
        }

        public List<Usage> getItems() {
            return items;
        }
    }
}
