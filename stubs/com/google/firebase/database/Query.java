// Stand-in for firebase-database's Query (not served): reads and the queries the app makes
// (orderByChild, equalTo, limitToFirst) answered from the in-process tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.firebase.database.core.Repo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String equalTo;
    private final int limitToFirst;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String equalTo, int limitToFirst) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
        this.limitToFirst = limitToFirst;
    }

    public Query orderByChild(String path) {
        // A second order-by call replaces the first; the real client throws when order-by calls
        // are combined.
        return new Query(database, this.path, path, equalTo, limitToFirst);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value, limitToFirst);
    }

    public Query limitToFirst(int limit) {
        // A limit of zero or less is taken as no limit; the real client throws for a limit that is
        // not positive.
        return new Query(database, path, orderByChild, equalTo, limit);
    }

    /** Calls the listener once, on the main thread, with the data as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addPending(listener);
        database.post(() -> {
            if (database.removePending(listener))
                listener.onDataChange(snapshot());
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removePending(listener);
    }

    public Repo getRepo() {
        return database.repo;
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        DatabaseReference ref = new DatabaseReference(database, path);
        Object node;
        synchronized (database) {
            node = DataSnapshot.copy(database.get(path));
        }
        if (orderByChild == null && equalTo == null && limitToFirst <= 0 || !(node instanceof Map))
            return new DataSnapshot(ref, node);

        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) {
            List<String> childPath = DatabaseReference.split(orderByChild);
            children.removeIf(e -> equalTo != null && !Objects.equals(equalTo, DataSnapshot.at(e.getValue(), childPath)));
            children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> DataSnapshot.at(e.getValue(), childPath), DataSnapshot.VALUE_ORDER)
                    .thenComparing(Map.Entry::getKey, DataSnapshot.KEY_ORDER));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            if (limitToFirst > 0 && result.size() == limitToFirst)
                break;
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(ref, result.isEmpty() ? null : result);
    }
}
