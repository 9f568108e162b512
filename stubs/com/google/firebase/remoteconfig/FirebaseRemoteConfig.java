// Stand-in for Firebase Remote Config (not served): there is no config server in this build, so a
// fetch fails as it does without a network, and values are the defaults the app sets (else 0).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    private static final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();

    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseRemoteConfig config = instances.get(app.getName());
            if (config == null) {
                config = new FirebaseRemoteConfig();
                instances.put(app.getName(), config);
            }
            return config;
        }
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (this.defaults) {
            this.defaults.clear();
            this.defaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("The Remote Config server can't be reached from this build"));
    }

    public long getLong(String key) {
        Object value;
        synchronized (defaults) {
            value = defaults.get(key);
        }
        // A non-whole number default is truncated here, 1.5 giving 1; the real client reads
        // defaults as strings, so "1.5" does not parse as a long.
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value != null ? Long.parseLong(value.toString().trim()) : DEFAULT_VALUE_FOR_LONG;
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }
}
