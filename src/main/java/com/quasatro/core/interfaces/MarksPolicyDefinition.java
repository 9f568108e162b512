/*
 * Names a marks policy and picks the MarksPolicy to apply to a questionnaire. DEFAULT_DECODER
 * turns a description back into a definition by upper-casing its trimmed text into an enum name,
 * and DEFAULT always picks ONE_PER_SUCCESS.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Questionnaire;

import java.util.Locale;

/**
 * Names a marks policy; its description is the policy's name in lower case ("one_per_success").
 */
public interface MarksPolicyDefinition {

    /**
     * The definition named by a description.
     */
    Decoder<MarksPolicyDefinition, String> DEFAULT_DECODER = description -> {
        // valueOf throws IllegalArgumentException for a name that is no constant: " all_or_nothing
        // " decodes, "unknown" fails, and a null description fails at trim.
        final MarksPolicy policy = MarksPolicy.valueOf(description.trim().toUpperCase(Locale.ROOT));
        return new MarksPolicyDefinition() {
            @Override
            public String getDescription() {
                return policy.name().toLowerCase(Locale.ROOT);
            }

            @Override
            public MarksPolicy getPolicy(Questionnaire questionnaire) {
                // The questionnaire is ignored: a decoded definition picks the same policy for
                // every questionnaire.
                return policy;
            }
        };
    };

    MarksPolicyDefinition DEFAULT = new MarksPolicyDefinition() {
        @Override
        public String getDescription() {
            return "one_per_success";
        }

        @Override
        public MarksPolicy getPolicy(Questionnaire questionnaire) {
            return MarksPolicy.ONE_PER_SUCCESS;
        }
    };

    String getDescription();

    MarksPolicy getPolicy(Questionnaire questionnaire);
}
