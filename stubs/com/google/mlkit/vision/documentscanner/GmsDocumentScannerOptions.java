// Stand-in for ML Kit's GmsDocumentScannerOptions (document scanner, not served).
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    private GmsDocumentScannerOptions() {
    }

    /**
     * Every setter here ignores its value and build() returns an empty options object, whereas ML
     * Kit's builder keeps the settings for the scanner.
     */
    public static class Builder {
        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            if (pageLimit <= 0)
                throw new IllegalArgumentException("pageLimit must be greater than 0");
            return this;
        }

        public Builder setResultFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder setScannerMode(int mode) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions();
        }
    }
}
