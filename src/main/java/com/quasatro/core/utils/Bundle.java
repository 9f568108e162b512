/*
 * A string-keyed map that keeps insertion order and converts itself to and from JSON through
 * JsonConverter. Typed getters read a value and, when it is not already of the wanted type, either
 * parse its toString text (the boolean and numeric getters) or round-trip it through JSON into the
 * target class or Type. Getters fall back to a default instead of throwing, and put never stores
 * null. toString yields the JSON text, which toJson and as both parse again.
 */
package com.quasatro.core.utils;

import json.JsonConverter;

import com.quasatro.core.interfaces.JSONable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Bundle extends LinkedHashMap<String, Object> implements JSONable, Serializable {

    public Bundle() {
        super();
    }

    public Bundle(Map<String, Object> m) {
        super(m);
    }


    public <T> T get(String key, Class<T> clazz) {
        return get(key, clazz, null);
    }

    /**
     * An absent key gives fallback, but a present null value gives null. A value of a compatible
     * class is cast directly; anything else, such as a nested map requested as a bean, is written
     * to JSON and read back as clazz, and a conversion failure prints the stack trace and yields
     * fallback.
     */
    public <T> T get(String key, Class<T> clazz, T fallback) {
        if (!containsKey(key))
            return fallback;

        try {
            Object o = get(key);
            if (o == null)
                return null;

            if (clazz.isAssignableFrom(o.getClass()))
                return (T) o;

            JsonConverter converter = new JsonConverter();
            String json = converter.toJson(o);
            return converter.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only the text "true", ignoring case, gives true; "yes" or "1" give false, and a null value
     * gives fallback through the caught exception.
     */
    public boolean getBoolean(String key, boolean fallback) {
        try {
            if (!containsKey(key))
                return fallback;
            return Boolean.parseBoolean(get(key).toString());
        } catch (Exception e) {
            return fallback;
        }
    }

    public double getDouble(String key) {
        return getDouble(key, 0.00d);
    }

    /**
     * Parses the value's text, so 3, 3.5 and "3.5" all work; a missing key makes get return null,
     * whose toString throws, which gives defaultValue.
     */
    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(get(key).toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return (float) getDouble(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Narrows the double with a Java cast: "3.7" gives 3, "-3.7" gives -3, and "1e10" clamps to
     * 2147483647.
     */
    public int getInt(String key, int defaultValue) {
        try {
            return (int) getDouble(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Same truncation as getInt, into the long range.
     */
    public long getLong(String key, long defaultValue) {
        try {
            return (long) getDouble(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Returns the value's toString, so a nested map comes back in its text form.
     */
    public String getString(String key, String fallback) {
        if (!containsKey(key))
            return fallback;
        try {
            return get(key).toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A null value removes the key and returns what was removed, so put never leaves a null entry.
     */
    public Object put(String key, Object value) {
        if (value != null)
            return super.put(key, value);
        else
            return remove(key);
    }

    public <T> T get(String key, Type type) {
        return (T) get(key, type, null);
    }

    /**
     * Unlike the Class overload, this always goes through JSON, even when the value already has
     * the type, which suits generic types such as a List of beans.
     */
    public <T> T get(String key, Type type, T fallback) {
        if (!containsKey(key))
            return fallback;

        try {
            Object o = get(key);
            if (o == null)
                return null;

            JsonConverter converter = new JsonConverter();
            String json = converter.toJson(o);
            return converter.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fallback;
    }

    public static Bundle from(String jsonStr) {
        return new JsonConverter().fromJson(jsonStr, Bundle.class);
    }

    /**
     * Serializes the whole bundle to JSON and reads it back as type, so only what survives the
     * JSON text reaches the result.
     */
    public <T> T as(Class<T> type) {
        String json = toString();
        return new JsonConverter().fromJson(json, type);
    }

    /**
     * An absent key equals a null match.
     */
    public boolean contains(String key, Object match) {
        return Objects.equals(get(key), match);
    }

    /**
     * A nested plain Map is converted through JSON into a new Bundle, so changes to that result
     * are not written back into this one.
     */
    public Bundle getBundle(String key) {
        return get(key, Bundle.class);
    }

    public boolean isAssignableFrom(String key, Class<?> classType) {
        Object o = get(key);
        if (o == null)
            return false;
        return classType.isAssignableFrom(o.getClass());
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public void putAll(Map<? extends String, ?> map, String trace) {
        throw new RuntimeException("Not yet implemented");
    }

    /**
     * Parses the JSON text from toString; on a parse failure the stack trace is printed and null
     * is returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return new JsonConverter().toJson(this);
    }
}
