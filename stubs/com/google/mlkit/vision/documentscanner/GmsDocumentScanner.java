// Stand-in for ML Kit's GmsDocumentScanner (document scanner, not served): the scanner comes with
// Google Play services, which this build does not have, so it reports that it is unavailable.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    GmsDocumentScanner() {
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new UnsupportedOperationException("The document scanner is unavailable: Google Play services are missing"));
    }
}
