package com.quasatro.core.utils;

/**
 * Marks reached out of a maximum, with the successes and failures they come from.
 */
public class Rating {
    double reachedMarks;
    double maximumMarks;
    boolean canceled;
    int successCount;
    int failureCount;
    int expectedSuccessCount;
    boolean allowNegativeReachedScore = true;

    public Rating(double reachedMarks, double maximumMarks, boolean canceled) {
        this(reachedMarks, maximumMarks, canceled, 0, 0, 0);
    }

    public Rating(double reachedMarks, double maximumMarks, boolean canceled, int successCount, int failureCount, int expectedSuccessCount) {
        this.reachedMarks = reachedMarks;
        this.maximumMarks = maximumMarks;
        this.canceled = canceled;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.expectedSuccessCount = expectedSuccessCount;
    }

    /**
     * Never below zero unless a negative score is allowed.
     */
    public double getReachedMarks() {
        return allowNegativeReachedScore ? reachedMarks : Math.max(0, reachedMarks);
    }

    public double getMaximumMarks() {
        return maximumMarks;
    }

    /**
     * The marks were annulled by a failure.
     */
    public boolean hasBeenCanceled() {
        return canceled;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getExpectedSuccessCount() {
        return expectedSuccessCount;
    }

    /**
     * Everything expected succeeded, nothing failed, and the marks are full.
     */
    public boolean isTotal() {
        return !canceled && failureCount == 0 && successCount >= expectedSuccessCount && reachedMarks >= maximumMarks;
    }

    public void appendMarks(double marks) {
        reachedMarks += marks;
    }

    public void setAllowNegativeReachedScore(boolean allow) {
        this.allowNegativeReachedScore = allow;
    }

    /**
     * The marks reached as a share of the maximum, from 0 to 1 (0 without maximum).
     */
    public double eval() {
        return maximumMarks > 0 ? getReachedMarks() / maximumMarks : 0;
    }

    /**
     * The successes as a share of those expected, from 0 to 1.
     */
    public double successRatio() {
        return expectedSuccessCount > 0 ? (double) successCount / expectedSuccessCount : 0;
    }

    /**
     * A copy to change.
     */
    public Rating buildUpon() {
        Rating copy = new Rating(reachedMarks, maximumMarks, canceled, successCount, failureCount, expectedSuccessCount);
        copy.allowNegativeReachedScore = allowNegativeReachedScore;
        return copy;
    }
}
