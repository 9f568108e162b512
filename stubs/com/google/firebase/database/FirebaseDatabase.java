// Stand-in for the Firebase Realtime Database (firebase-database, not served). Each database (one
// per database URL, or per app without one) keeps its JSON tree in the process: writes store at
// once, reads and queries answer from the tree, and listeners and completion callbacks are called
// on the main thread, as the real client calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.core.Repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    final Repo repo = new Repo();
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Set<ValueEventListener> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private Handler mainHandler;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        String key = url != null ? url : app.getName();
        synchronized (instances) {
            FirebaseDatabase database = instances.get(key);
            if (database == null) {
                database = new FirebaseDatabase();
                instances.put(key, database);
            }
            return database;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The stored node at the path (maps are the tree's own: copy before handing out), or null. */
    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Stores a normalized value at the path; null removes it, and parents left empty go too. */
    @SuppressWarnings("unchecked")
    synchronized void set(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map)
                root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                if (value == null)
                    return;
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    void post(Runnable runnable) {
        synchronized (this) {
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    void addPending(ValueEventListener listener) {
        synchronized (pending) {
            pending.add(listener);
        }
    }

    boolean removePending(ValueEventListener listener) {
        synchronized (pending) {
            return pending.remove(listener);
        }
    }
}
