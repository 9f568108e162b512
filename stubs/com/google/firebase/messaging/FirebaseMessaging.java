// Stand-in for Firebase Cloud Messaging (not served): this build has no push back end, so no
// message ever arrives; it only keeps whether auto-init (token registration) is enabled, and has
// no token to delete.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private volatile boolean autoInitEnabled = true;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }
}
