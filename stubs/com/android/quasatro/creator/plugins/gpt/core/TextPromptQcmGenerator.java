// Stand-in for the AI quiz generator (an online text-generation service that can't be had in this
// build): no service answers, so a generation fails as it does without a network.
package com.android.quasatro.creator.plugins.gpt.core;

import com.quasatro.core.entities.Qcm;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import app.io2.ProcessPromise;
import promise.Promise;

public final class TextPromptQcmGenerator {

    private TextPromptQcmGenerator() {}

    /**
     * Settles with a Result, or fails: here always with UnknownHostException.
     */
    public static Promise generate(String text, Config config) {
        return ProcessPromise.fromCallable(() -> {
            throw new UnknownHostException("No quiz generation service is reachable");
        });
    }

    public static class Config {
        int questionCount;
        Locale locale;

        public Locale getLocale() {
            return locale;
        }

        public static class Builder {
            final Config config = new Config();

            public Builder setQuestionCount(int questionCount) {
                config.questionCount = questionCount;
                return this;
            }

            public Builder setLocale(Locale locale) {
                config.locale = locale;
                return this;
            }

            public Config build() {
                Config built = new Config();
                built.questionCount = config.questionCount;
                built.locale = config.locale;
                return built;
            }
        }
    }

    public static class Result {
        List<Qcm> qcms;

        public List<Qcm> getQcms() {
            return qcms;
        }
    }
}
