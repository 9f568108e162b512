// Stand-in for ML Kit's GmsDocumentScanningResult (document scanner, not served): the scanner of
// this build never runs, so an activity result holds no scan and this reads as null.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

public abstract class GmsDocumentScanningResult {
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        return null;
    }

    public abstract List<Page> getPages();

    public abstract static class Page {
        public abstract Uri getImageUri();
    }
}
