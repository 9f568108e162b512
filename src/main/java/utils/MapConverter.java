package utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mapping.Mappable;

/**
 * Turns an object's fields (its own and inherited ones, but not static, transient or synthetic
 * ones) into a map of field names to values, for storing it in a realtime database.
 */
public final class MapConverter {

    private MapConverter() {
    }

    /**
     * The fields with a value, nested objects turned into maps too.
     */
    public static Map<String, Object> toMap(Object source) throws IllegalAccessException {
        return toMap(source, true, null, false);
    }

    /**
     * The fields of source. With deep, values that are not plain (string, number, boolean) are
     * turned into maps and lists as well (a Mappable through its own toMap). The excluded field
     * names are left out; with keepNulls, fields without a value are kept as null entries (which
     * a database update reads as "remove this child").
     */
    public static Map<String, Object> toMap(Object source, boolean deep, Collection<String> excluded, boolean keepNulls)
            throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        if (source == null)
            return map;
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                String name = field.getName();
                if (map.containsKey(name) || (excluded != null && excluded.contains(name)))
                    continue;
                field.setAccessible(true);
                Object value = field.get(source);
                if (value == null && !keepNulls)
                    continue;
                map.put(name, deep ? toValue(value) : value);
            }
        }
        return map;
    }

    static Object toValue(Object value) throws IllegalAccessException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character)
            return value;
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        if (value instanceof Mappable)
            return ((Mappable) value).toMap();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value)
                list.add(toValue(item));
            return list;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
                list.add(toValue(Array.get(value, i)));
            return list;
        }
        return toMap(value, true, null, false);
    }
}
