package com.quasatro.core.utils;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Marks;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.interfaces.RatingPolicy;

import utils.StringUtils;

/**
 * Offers support to {@link MarksPolicy} by translating to an equivalent {@link com.quasatro.core.interfaces.RatingPolicy}
 * For older version of MarksPolicy that are not directly mapped to some {@link RatingPolicy}, we create a generic RatingPolicy that can mimic
 * the MarksPolicy
 */
public class RatingPolicyCompat {
    /**
     * Type of the {@link RatingPolicyDefinition}s that {@link #FACTORY_COMPAT_V2} handles
     */
    public static final String NAME_MARKS_FACTORY_COMPAT_V2 = "marks_policy_compat";

    /**
     * Factory that can create a RatingPolicy from a RatingPolicyDefinition with type {@link #NAME_MARKS_FACTORY_COMPAT_V2}
     * and title "one_per_success" or "all_or_nothing", etc which are names of old MarksPolicy
     */
    public static RatingPolicy.Factory FACTORY_COMPAT_V2 = new RatingPolicy.Factory() {
        // The definition's title holds an encoded marks policy. Any failure, including a policy
        // with no modern mapping, falls through to a wrapper that decodes the title again on each
        // rating.
        @Override
        public RatingPolicy createPolicy(final RatingPolicyDefinition definition) {
            try {
                RatingPolicyDefinition ratingPolicyDefinition = internalConvertToRatingPolicyDefinition(MarksPolicyDefinition.DEFAULT_DECODER.decode(definition.getTitle()).getPolicy(null));
                if (ratingPolicyDefinition == null)
                    throw new IllegalArgumentException("No suitable RatingPolicy can be created");
                return SimpleRatingPolicy.FACTORY.createPolicy(ratingPolicyDefinition);
            } catch (Exception e) {
                e.printStackTrace();
                return new RatingPolicy() {
                    @Override
                    public Rating getRating(Exercise exercise) {
                        try {
                            // Decoding happens on every call. A failure here yields a null Rating
                            // instead of an exception.
                            Marks marks = MarksPolicyDefinition.DEFAULT_DECODER.decode(definition.getTitle()).getPolicy(null).getMarks(exercise);
                            return new Rating(marks.getValue(), marks.getMaximum(), marks.hasBeenCanceled());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    public boolean isAllowNegativeFinalScore() {
                        // This fallback never permits a negative final score.
                        return false;
                    }
                };
            }
        }
    };

    /**
     * Maps each known MarksPolicy to a SimpleRatingPolicy definition with every amount set to 1.0.
     * Any other policy gives null.
     */
    private static RatingPolicyDefinition internalConvertToRatingPolicyDefinition(MarksPolicy policy) {
        RatingPolicyDefinition definition = null;
        if (policy == MarksPolicy.ALL_OR_NOTHING) {
            definition = SimpleRatingPolicy.createDefinitionAllOrNothing(1.0);
        } else if (policy == MarksPolicy.ALL_OR_MINUS) {
            definition = SimpleRatingPolicy.createDefinitionAllOrMinus(1.0, 1.0);
        } else if (policy == MarksPolicy.ONE_PER_SUCCESS) {
            definition = SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0);
        } else if (policy == MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR) {
            definition = SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1.0);
        } else if (policy == MarksPolicy.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS) {
            definition = SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1.0, 1.0);
        } else if (policy == MarksPolicy.SUCCESS_PLUS__MINUS_ON_ERROR) {
            definition = SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1.0, 1.0);
        }
        // Rebuilt so that the title equals the description.
        return definition != null ? definition.buildUpon().setDescription(definition.getDescription()).setTitle(definition.getDescription()).build() : null;
    }

    private static RatingPolicyDefinition internalConvertToRatingPolicyDefinition(MarksPolicyDefinition definition) {
        return internalConvertToRatingPolicyDefinition(definition.getPolicy(null));
    }

    /**
     * Converts any {@link MarksPolicyDefinition} to a {@link RatingPolicyDefinition}.
     * If the marks policy can be mapped to an equivalent modern RatingPolicy, its
     * corresponding definition will be returned
     * <br>
     * Otherwise a definition of type {@value #NAME_MARKS_FACTORY_COMPAT_V2} is returned,
     * titled with the description of the marks policy (or "one_per_success" when blank),
     * which {@link #FACTORY_COMPAT_V2} can turn into a RatingPolicy.
     *
     * @param marksPolicyDefinition a definition of marks policy
     * @return The RatingPolicyDefinition that can be used to mimic the given MarksPolicyDefinition
     */
    public static RatingPolicyDefinition convertToRatingPolicyDefinition(MarksPolicyDefinition marksPolicyDefinition) {
        RatingPolicyDefinition definition = internalConvertToRatingPolicyDefinition(marksPolicyDefinition);
        if (definition != null) return definition;
        String title = marksPolicyDefinition.getDescription();
        if (StringUtils.isBlank(title)) {
            title = "one_per_success";
        }
        return new RatingPolicyDefinition.Builder()
                .setType(NAME_MARKS_FACTORY_COMPAT_V2)
                .setTitle(title)
                .build();
    }
}
