/*
 * Builds a readable description of a SimpleRatingPolicy by joining localized sentences with
 * spaces. The sentences are chosen from the policy's success, failure, empty-answer and
 * negative-score settings. Every amount is rendered through formatMarks.
 */
package app.io2;

import res.StringRes;

import android.content.Context;

import com.quasatro.core.utils.SimpleRatingPolicy;

import utils.ResourceUtils;

public abstract class PolicyDescriber {
    private static String formatMarks(Context context, double marks) {
        // The plural form is used only when the magnitude exceeds one: 0.5 and -1 read as
        // singular, 1.5 and -2 as plural.
        boolean multi = Math.abs(marks) > 1;
        return context.getString(multi ? StringRes.marks_plural : StringRes.marks_singular, ResourceUtils.format(marks));
    }

    public static String describe(Context context, SimpleRatingPolicy policy) {
        String desc = "";
        // Under partial success a failure either deducts a positive amount or, with cancellation
        // and no deduction, only voids the marks gained.
        if (policy.isAllowPartialSuccess()) {
            desc += context.getString(StringRes.policy_partial_success, formatMarks(context, policy.getMarksToAddPerSuccess()));
            if (policy.shouldCancelMarksOnFailure()) {
                if (policy.getMarksToDeducePerFailure() > 0)
                    desc += " " + context.getString(StringRes.policy_failure_deduction, formatMarks(context, policy.getMarksToDeducePerFailure()));
                else
                    desc += " " + context.getString(StringRes.policy_failure_cancels_marks);
            } else if (policy.getMarksToDeducePerFailure() > 0)
                desc += " " + context.getString(StringRes.policy_partial_failure_deduction, formatMarks(context, policy.getMarksToDeducePerFailure()));
        } else {
            desc += context.getString(StringRes.policy_full_success, formatMarks(context, policy.getMarksToAddPerSuccess()));

            if (policy.getMarksToDeducePerFailure() > 0)
                desc += " " + context.getString(StringRes.policy_failure_deduction, formatMarks(context, policy.getMarksToDeducePerFailure()));
            else
                desc += " " + context.getString(StringRes.policy_no_failure_deduction);
        }
        // An empty answer is mentioned only when its value is nonzero. Positive values get an
        // explicit plus prefix, while negatives get no added prefix.
        if (policy.getMarksToApplyOnEmptyAnswer() != 0) {
            desc += " " + context.getString(StringRes.policy_empty_answer, (policy.getMarksToApplyOnEmptyAnswer() > 0 ? "+" : "") + formatMarks(context, policy.getMarksToApplyOnEmptyAnswer()));
        }

        // The negative-score note is added only when some rule can lower the score, which means a
        // negative empty-answer value or a positive per-failure deduction.
        if (policy.isAllowNegativeFinalScore() && (policy.getMarksToApplyOnEmptyAnswer() < 0 || policy.getMarksToDeducePerFailure() > 0))
            desc += " " + context.getString(StringRes.policy_negative_score_allowed);

        return desc;
    }
}
