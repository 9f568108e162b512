package com.solrozo.qcm.workers;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The app's push messages (Firebase Cloud Messaging). Turning them off stops the messaging
 * registration (FCM auto-init) so no message is delivered; turning them on restores it.
 */
public final class MessagingService {

    private MessagingService() {
    }

    public static void setEnabled(boolean enabled) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
        if (!enabled) {
            FirebaseMessaging.getInstance().deleteToken();
        }
    }
}
