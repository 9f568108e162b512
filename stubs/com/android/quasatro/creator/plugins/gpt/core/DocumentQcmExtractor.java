// Stand-in for the AI document-to-quiz extractor (an online service that can't be had in this
// build): no service answers, so an extraction fails as it does without a network.
package com.android.quasatro.creator.plugins.gpt.core;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Qcm;

import java.net.UnknownHostException;
import java.util.List;

import app.io2.ProcessPromise;
import promise.Promise;

public final class DocumentQcmExtractor {

    private DocumentQcmExtractor() {}

    /**
     * Settles with a Result, or fails: here always with UnknownHostException.
     */
    public static Promise extract(FragmentActivity activity, Uri document, Options options) {
        return ProcessPromise.fromCallable(() -> {
            throw new UnknownHostException("No document extraction service is reachable");
        });
    }

    public static class Options {
        boolean verbose;

        public static class Builder {
            boolean verbose;

            public Builder setVerbose(boolean verbose) {
                this.verbose = verbose;
                return this;
            }

            public Options build() {
                Options options = new Options();
                options.verbose = verbose;
                return options;
            }
        }
    }

    public static class Result {
        List<Qcm> qcms;
        long inputTokens, outputTokens;
        Exception exception;

        public List<Qcm> getQcms() {
            return qcms;
        }

        public long getInputTokens() {
            return inputTokens;
        }

        public long getOutputTokens() {
            return outputTokens;
        }

        public Exception getException() {
            return exception;
        }
    }
}
