// Stand-in for Firebase Analytics (not served): this build has no analytics back end, so events,
// user properties and screens go to the log (tag "FirebaseAnalytics") while collection is enabled.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private volatile boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Any event name is accepted; the real SDK drops events with invalid or reserved names.
        if (enabled)
            Log.d(TAG, "event " + name + (params != null ? " " + params : ""));
    }

    public void setUserProperty(String name, String value) {
        if (enabled)
            Log.d(TAG, "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        if (enabled)
            Log.d(TAG, "user id " + id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (enabled)
            Log.d(TAG, "screen " + screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Kept in memory only; the real setting persists across app launches.
        this.enabled = enabled;
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String QUANTITY = "quantity";
        public static final String SCORE = "score";
        public static final String VALUE = "value";
    }
}
