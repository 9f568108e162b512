// Stand-in for the User Messaging Platform's ConsentForm (consent SDK, not served). No consent is
// required in this build, so no form is ever loaded (see UserMessagingPlatform).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
