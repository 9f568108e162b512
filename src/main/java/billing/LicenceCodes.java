package billing;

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
     * An answer as it was recorded: the code, the package it was about and when.
     */
    public static class LicenceResponse {
        final int code;
        final String uriString;
        final long recordedAt;

        public LicenceResponse(int code, String uriString, long recordedAt) {
            this.code = code;
            this.uriString = uriString;
            this.recordedAt = recordedAt;
        }

        public int getCode() {
            return code;
        }

        public String getUriString() {
            return uriString;
        }

        public long getRecordedAt() {
            return recordedAt;
        }
    }
}
