package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Marks;
import com.quasatro.core.utils.QcmUtils;

/**
 * The older marks policies, one mark per unit.
 */
public enum MarksPolicy {
    /**
     * One mark per success.
     */
    ONE_PER_SUCCESS,
    /**
     * One mark for a flawless exercise, none otherwise.
     */
    ALL_OR_NOTHING,
    /**
     * One mark for a flawless exercise, minus one otherwise.
     */
    ALL_OR_MINUS,
    /**
     * One mark per success, all annulled by a failure.
     */
    SUCCESS_PLUS__ANNUL_ON_ERROR,
    /**
     * One mark per success; a failure annuls them and takes one mark.
     */
    SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS,
    /**
     * One mark per success, minus one per failure.
     */
    SUCCESS_PLUS__MINUS_ON_ERROR;

    public Marks getMarks(Exercise exercise) {
        int[] outcome = QcmUtils.evaluate(exercise);
        int success = outcome[0], failure = outcome[1];
        int expected = exercise.getExpectedSuccessCount();
        boolean flawless = failure == 0 && success >= expected;
        switch (this) {
            case ALL_OR_NOTHING:
                return new Marks(flawless ? 1 : 0, 1);
            case ALL_OR_MINUS:
                return new Marks(flawless ? 1 : -1, 1);
            case SUCCESS_PLUS__ANNUL_ON_ERROR:
                return failure > 0 ? new Marks(0, expected, true) : new Marks(success, expected);
            case SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS:
                return failure > 0 ? new Marks(-1, expected, true) : new Marks(success, expected);
            case SUCCESS_PLUS__MINUS_ON_ERROR:
                return new Marks(success - failure, expected);
            default:
                return new Marks(success, expected);
        }
    }
}
