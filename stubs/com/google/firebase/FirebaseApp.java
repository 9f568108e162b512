// Stand-in for Firebase's FirebaseApp (firebase-common, not served): named apps kept in the process.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name))
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(name, options);
            apps.put(name, app);
            return app;
        }
    }

    /**
     * The default app. On a device it is made at start from the build's google-services values;
     * this build has none, so it is made on first use with empty options.
     */
    public static FirebaseApp getInstance() {
        synchronized (apps) {
            FirebaseApp app = apps.get(DEFAULT_APP_NAME);
            if (app == null) {
                app = new FirebaseApp(DEFAULT_APP_NAME, new FirebaseOptions.Builder().build());
                apps.put(DEFAULT_APP_NAME, app);
            }
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
