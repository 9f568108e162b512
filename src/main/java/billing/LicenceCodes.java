package billing;

import app.io2.DeferredPromise;

/**
 * The user's answer to the build-tools fix dialog (apply or skip), and the record the preferences
 * hub hands back once that answer is kept.
 */
public final class LicenceCodes {

    /** The fix is applied. */
    public static final int POSITIVE = 1;

    /** The fix is skipped. */
    public static final int NEGATIVE = 0;

    private LicenceCodes() {
    }

    /**
     * An answer being recorded: the code and the package it is about; as a promise it is
     * resolved with itself once the answer is kept, or
     * rejected when it could not be kept.
     */
    public static class LicenceResponse extends DeferredPromise {
        final int code;
        final String uriString;
        long recordedAt;

        public LicenceResponse(int code, String uriString) {
            this.code = code;
            this.uriString = uriString;
        }

        /**
         * The answer is kept at that time: the promise resolves with this response.
         */
        public void recorded(long time) {
            recordedAt = time;
            resolve(this);
        }

        public int getCode() {
            return code;
        }

        public String getUriString() {
            return uriString;
        }
    }
}
