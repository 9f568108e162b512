// Stand-in for ML Kit's GmsDocumentScanning (document scanner, not served); see GmsDocumentScanner.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner();
    }
}
