// Stand-in for the User Messaging Platform (consent SDK, not served): the consent of this build
// is not required. An info update answers NOT_REQUIRED (so ads may be requested), no consent or
// privacy options form exists, and every answer comes on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final int INVALID_OPERATION = 3;
    private static final Info info = new Info();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return info;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        // Always fails, where the real SDK loads a form when one is configured.
        post(() -> onFailure.onConsentFormLoadFailure(new FormError(INVALID_OPERATION, "No available form can be built.")));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(new FormError(INVALID_OPERATION, "Privacy options form is not required.")));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final class Info implements ConsentInformation {
        private volatile int status = ConsentStatus.UNKNOWN;

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // Answers NOT_REQUIRED at once, ignoring the activity and parameters; the real SDK
            // asks its server and may answer REQUIRED.
            status = ConsentStatus.NOT_REQUIRED;
            post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
        }
    }
}
