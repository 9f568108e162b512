// Stand-in for firebase-database's DatabaseReference (not served): writes go to the in-process
// tree of FirebaseDatabase at once; values are stored as the real client stores them (numbers,
// strings, booleans, maps; lists as index maps; other objects by their public getters and fields).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, 0);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(split(path));
        return new DatabaseReference(database, full);
    }

    /**
     * The write is stored at once and the task is already complete; the real client completes it
     * only once the server confirms the write.
     */
    public Task<Void> setValue(Object value) {
        database.set(path, store(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.set(path, store(value));
        complete(listener);
    }

    /** Keys may be paths below this location; all of them are written together. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            values.put(child(e.getKey()).path, store(e.getValue()));
        synchronized (database) {
            for (Map.Entry<List<String>, Object> e : values.entrySet())
                database.set(e.getKey(), e.getValue());
        }
        complete(listener);
    }

    private void complete(CompletionListener listener) {
        if (listener != null)
            database.post(() -> listener.onComplete(null, this));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys;
    }

    /** The stored form of a value: null, Long, Double, Boolean, String or a map of those. */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Float || value instanceof Double) || d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15;
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        // Characters are kept as strings and enums by toString(); the real client rejects
        // characters and stores an enum's name().
        if (value instanceof Character || value instanceof Enum)
            return value.toString();
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            // Any key is turned into a string; the real client rejects maps whose keys are not
            // strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(e.getKey()), store(e.getValue()));
        } else if (value instanceof Collection || value instanceof Object[]) {
            // Object arrays are stored like lists here; the real client rejects arrays and asks
            // for lists.
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            int i = 0;
            for (Object item : items)
                map.put(String.valueOf(i++), store(item));
        } else {
            storeBean(value, map);
        }
        map.values().removeIf(v -> v == null);
        return map.isEmpty() ? null : map;
    }

    private static void storeBean(Object bean, Map<String, Object> map) {
        boolean found = false;
        try {
            for (Method m : bean.getClass().getMethods()) {
                String n = m.getName();
                int prefix = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (prefix == 0 || n.length() == prefix || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
                    continue;
                found = true;
                map.put(Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1), store(m.invoke(bean)));
            }
            for (Field f : bean.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                found = true;
                map.put(f.getName(), store(f.get(bean)));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object: " + e);
        }
        if (!found)
            throw new DatabaseException("No properties to serialize found on class " + bean.getClass().getName());
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
