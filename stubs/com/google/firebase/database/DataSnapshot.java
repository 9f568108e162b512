// Stand-in for firebase-database's DataSnapshot (not served): a copy of a node of the in-process
// tree, read back as the real client reads it (maps as HashMaps, index maps as lists).
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null)
            return Integer.compare(x, y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        int ra = rank(a), rb = rank(b);
        if (ra != rb)
            return Integer.compare(ra, rb);
        if (ra == 3)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    };

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return read(value);
    }

    /**
     * Only checks that the value is an instance of the raw type and converts nothing; the real
     * client maps values into the requested type, bean classes included.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        Object result = read(value);
        Type type = typeIndicator.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            Type raw = arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg;
            if (result != null && raw instanceof Class && !((Class<?>) raw).isInstance(result))
                throw new DatabaseException("Failed to convert value of type " + result.getClass().getName() + " to " + arg);
        }
        return (T) result;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), at(value, DatabaseReference.split(path)));
    }

    public DatabaseReference getRef() {
        return ref;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of a stored node, its children in key order. */
    static Object copy(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> sorted = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            sorted.put((String) e.getKey(), copy(e.getValue()));
        return new LinkedHashMap<>(sorted);
    }

    private static Object read(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<?, ?> map = (Map<?, ?>) node;
        // Only keys exactly 0 to n-1 in order become a list; the real client also turns sparse
        // integer keys into a list with null gaps when over half the slots are filled.
        boolean list = true;
        int i = 0;
        for (Object key : map.keySet())
            list &= String.valueOf(i++).equals(key);
        if (list) {
            List<Object> items = new ArrayList<>();
            for (Object item : map.values())
                items.add(read(item));
            return items;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet())
            result.put((String) e.getKey(), read(e.getValue()));
        return result;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int rank(Object v) {
        return v == null ? 0 : Boolean.FALSE.equals(v) ? 1 : Boolean.TRUE.equals(v) ? 2 : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
