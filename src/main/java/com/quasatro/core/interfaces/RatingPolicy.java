package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.Rating;

/**
 * Rates the answers of an exercise.
 */
public interface RatingPolicy {
    Rating getRating(Exercise exercise);

    boolean isAllowNegativeFinalScore();

    /**
     * Builds the policy a definition describes.
     */
    interface Factory {
        RatingPolicy createPolicy(RatingPolicyDefinition definition);
    }
}
