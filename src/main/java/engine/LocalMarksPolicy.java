/*
 * Wraps each MarksPolicy constant in a definition that carries a localized description.
 * createRegistry visits every constant, keys it by its lower-cased name and pairs it with the text
 * describe builds; getPolicy then returns that fixed policy whatever questionnaire it is asked
 * about.
 */
package engine;

import android.content.Context;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.MarksPolicyDefinition;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import res.StringRes;

/**
 * A built-in marks policy described in the app's language. Its amounts are those the policy
 * counts: one mark a success, one off a failure.
 */
public class LocalMarksPolicy implements MarksPolicyDefinition {

    final MarksPolicy policy;
    final String description;

    public LocalMarksPolicy(MarksPolicy policy, String description) {
        this.policy = policy;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public MarksPolicy getPolicy(Questionnaire questionnaire) {
        return policy;
    }

    /**
     * Every built-in policy by its name ("one_per_success" ...).
     */
    public static Map<String, MarksPolicyDefinition> createRegistry(Context context) {
        // A LinkedHashMap keeps the entries in the enum's declaration order for anyone iterating
        // the registry.
        Map<String, MarksPolicyDefinition> registry = new LinkedHashMap<>();

        // Locale.ROOT keeps the keys the same on every device, whatever the user's language rules
        // for lower-casing are.
        for (MarksPolicy policy : MarksPolicy.values())
            registry.put(policy.name().toLowerCase(Locale.ROOT), new LocalMarksPolicy(policy, describe(context, policy)));

        return registry;
    }

    static String describe(Context context, MarksPolicy policy) {
        // The amounts are passed as the string "1"; policies that both add and deduct take two of
        // them, one for each amount.
        switch (policy) {
            case ALL_OR_NOTHING:
                return context.getString(StringRes.all_or_nothing_description, "1");
            case ALL_OR_MINUS:
                return context.getString(StringRes.all_or_minus_description, "1", "1");
            case SUCCESS_PLUS__ANNUL_ON_ERROR:
                return context.getString(StringRes.add_per_success_annul_on_failure_description, "1");
            case SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS:
                return context.getString(StringRes.add_per_success_annul_and_deduce_on_failure_description, "1", "1");
            case SUCCESS_PLUS__MINUS_ON_ERROR:
                return context.getString(StringRes.add_per_success_minus_per_failure_description, "1", "1");
            // Every constant not named above falls back to the plain per-success description.
            default:
                return context.getString(StringRes.add_marks_per_success_description, "1");
        }
    }
}
