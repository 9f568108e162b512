/*
 * Scores one exercise from the success and failure counts of QcmUtils.evaluate. Every setting is
 * read from the definition's data on each call, with a default when the key is absent. With
 * partial success, each success adds marks and each failure either deducts marks or cancels the
 * exercise's marks. Without it, the exercise gets either full marks or a deduction. The static
 * builders write complete definitions of this type for six common schemes.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.RatingPolicy;

/**
 * Rates with a few settings: marks added per success (per exercise when partial success is not
 * allowed), marks taken per failure, whether a failure annuls the exercise's marks, marks given
 * to an empty answer, and whether the final score may be negative.
 */
public class SimpleRatingPolicy implements RatingPolicy {
    /**
     * The type written into definitions built here.
     */
    public static final String TYPE_NAME = "simple_rating_policy";

    public static final RatingPolicy.Factory FACTORY = SimpleRatingPolicy::new;

    /**
     * Keys read from the definition's data. createDefinition writes all of them except the last.
     */
    static final String KEY_ADD_PER_SUCCESS = "marksToAddPerSuccess";
    static final String KEY_DEDUCE_PER_FAILURE = "marksToDeducePerFailure";
    static final String KEY_ON_EMPTY_ANSWER = "marksOnEmptyAnswer";
    static final String KEY_ALLOW_NEGATIVE_FINAL_SCORE = "allowNegativeFinalScore";
    static final String KEY_ALLOW_PARTIAL_SUCCESS = "allowPartialSuccess";
    static final String KEY_CANCEL_ON_FAILURE = "cancelMarksOnFailure";
    static final String KEY_TYPE_VERSION = "typeVersion";
    static final String KEY_PREFER_EMBEDDED_DESCRIPTION = "preferEmbeddedDescription";

    final RatingPolicyDefinition definition;

    public SimpleRatingPolicy(RatingPolicyDefinition definition) {
        this.definition = definition;
    }

    public double getMarksToAddPerSuccess() {
        // Defaults to 1 mark per success when the key is absent.
        return definition.getData().getDouble(KEY_ADD_PER_SUCCESS, 1);
    }

    public double getMarksToDeducePerFailure() {
        return definition.getData().getDouble(KEY_DEDUCE_PER_FAILURE, 0);
    }

    public double getMarksToApplyOnEmptyAnswer() {
        return definition.getData().getDouble(KEY_ON_EMPTY_ANSWER, 0);
    }

    @Override
    public boolean isAllowNegativeFinalScore() {
        return definition.getData().getBoolean(KEY_ALLOW_NEGATIVE_FINAL_SCORE, false);
    }

    public boolean isAllowPartialSuccess() {
        // Defaults to true, so a definition without this key rates per success.
        return definition.getData().getBoolean(KEY_ALLOW_PARTIAL_SUCCESS, true);
    }

    public boolean shouldCancelMarksOnFailure() {
        return definition.getData().getBoolean(KEY_CANCEL_ON_FAILURE, false);
    }

    public int getTypeVersionNumber() {
        // Defaults to 1 when the key is absent; createDefinition writes 2.
        return definition.getData().getInt(KEY_TYPE_VERSION, 1);
    }

    public boolean shouldPreferEmbeddedDescription() {
        return definition.getData().getBoolean(KEY_PREFER_EMBEDDED_DESCRIPTION, false);
    }

    public String getDescription() {
        return definition.getDescription();
    }

    @Override
    public Rating getRating(Exercise exercise) {
        int[] outcome = QcmUtils.evaluate(exercise);
        int success = outcome[0], failure = outcome[1];
        int expected = exercise.getExpectedSuccessCount();
        double add = getMarksToAddPerSuccess(), deduce = getMarksToDeducePerFailure();
        boolean partial = isAllowPartialSuccess();
        // With partial success the maximum covers every expected success; without it, it is a
        // single full mark. For example, add 2 and expected 3 give 6 with partial success and 2
        // without.
        double maximum = partial ? add * expected : add;
        double reached;
        boolean canceled = false;
        // An exercise that was not treated gets the empty-answer marks; its counts are still
        // reported.
        if (!exercise.isTreated()) {
            reached = getMarksToApplyOnEmptyAnswer();
        } else if (partial) {
            // For example, add 2 and deduce 1 with 3 successes and 1 failure give 6 - 1 = 5. With
            // cancel on failure, the result is -1 and canceled is set.
            reached = add * success;
            if (failure > 0) {
                if (shouldCancelMarksOnFailure()) {
                    canceled = true;
                    reached = -deduce;
                } else
                    reached -= deduce * failure;
            }
        } else {
            // Full marks need no failure and at least the expected successes; otherwise the result
            // is minus deduce, which is zero when no deduction is set.
            reached = failure == 0 && success >= expected ? add : -deduce;
        }
        // Reached marks may be negative here; Rating keeps a negative score unless it is told not
        // to.
        return new Rating(reached, maximum, canceled, success, failure, expected);
    }

    /**
     * Writes every setting: no marks for an empty answer, no negative final score, and typeVersion
     * 2. The description embeds the numbers as Java prints doubles, for example 2.0.
     */
    static RatingPolicyDefinition createDefinition(String title, String description, double add, double deduce, boolean partial, boolean cancel) {
        return new RatingPolicyDefinition.Builder()
                .setType(TYPE_NAME)
                .setTitle(title)
                .setDescription(description)
                .putData(KEY_ADD_PER_SUCCESS, add)
                .putData(KEY_DEDUCE_PER_FAILURE, deduce)
                .putData(KEY_ON_EMPTY_ANSWER, 0d)
                .putData(KEY_ALLOW_NEGATIVE_FINAL_SCORE, false)
                .putData(KEY_ALLOW_PARTIAL_SUCCESS, partial)
                .putData(KEY_CANCEL_ON_FAILURE, cancel)
                .putData(KEY_TYPE_VERSION, 2)
                .build();
    }

    public static RatingPolicyDefinition createDefinitionAllOrNothing(double marks) {
        // A flawless exercise has no failure and all expected successes; anything else scores
        // zero.
        return createDefinition("all_or_nothing", "All or nothing: " + marks + " for a flawless exercise, nothing otherwise.", marks, 0, false, false);
    }

    /**
     * Like all or nothing, except that a flawed exercise loses deduce.
     */
    public static RatingPolicyDefinition createDefinitionAllOrMinus(double marks, double deduce) {
        return createDefinition("all_or_minus", "All or minus: " + marks + " for a flawless exercise, minus " + deduce + " otherwise.", marks, deduce, false, false);
    }

    public static RatingPolicyDefinition createDefinitionAddMarksPerSuccess(double marks) {
        return createDefinition("add_per_success", marks + " per correct answer.", marks, 0, true, false);
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulOnFailure(double marks) {
        // Canceling with no deduction leaves a flawed exercise at zero.
        return createDefinition("add_per_success_annul_on_failure", marks + " per correct answer, none for an exercise with a wrong answer.", marks, 0, true, true);
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(double marks, double deduce) {
        // A flawed exercise gets minus deduce, however many successes it has.
        return createDefinition("add_per_success_annul_and_deduce_on_failure", marks + " per correct answer; an exercise with a wrong answer gets minus " + deduce + ".", marks, deduce, true, true);
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessMinusPerFailure(double marks, double deduce) {
        // Each failure deducts separately: 4 successes and 2 failures at 1 and 0.5 give 4 - 1 = 3.
        return createDefinition("add_per_success_minus_per_failure", marks + " per correct answer, minus " + deduce + " per wrong answer.", marks, deduce, true, false);
    }
}
