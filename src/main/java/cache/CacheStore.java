/*
 * Wraps one SharedPreferences file, chosen by open and switchable later, with typed reads that go
 * through getAll, so a value can be read as a type other than the one it was written as. Numbers
 * stored as Number or as numeric text read back as any number type. Doubles are written as text,
 * and objects other than numbers, booleans and text are written and read as Gson JSON. Writes use
 * apply, except clear and commit. All stores share one background thread for execute.
 */
package cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named, persistent key/value store (a SharedPreferences file). Numbers read back as the type
 * asked for, whatever type they were written with; objects are kept as JSON.
 */
public class CacheStore {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private SharedPreferences prefs;

    public CacheStore(Context context) {
        // The application context lets the store outlive the activity or service it was made from.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        open("cache_store");
    }

    // Switches this store to the file of that name.
    public CacheStore open(String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return this;
    }

    // Runs the work off the main thread, one piece of work after the other.
    public void execute(Runnable work) {
        EXECUTOR.execute(work);
    }

    private Number number(String key) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Text written by putDouble, such as "2.5", reads back here; text that isn't a
                // number, such as "abc", gives null and so the caller's default.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public int getInt(String key, int defaultValue) {
        Number value = number(key);
        // intValue narrows: a double 2.7 reads as 2, and a long above the int range wraps.
        return value == null ? defaultValue : value.intValue();
    }

    public long getLong(String key, long defaultValue) {
        Number value = number(key);
        return value == null ? defaultValue : value.longValue();
    }

    public double getDouble(String key, double defaultValue) {
        Number value = number(key);
        return value == null ? defaultValue : value.doubleValue();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = prefs.getAll().get(key);
        // Only a stored Boolean counts; "true" stored as text gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = prefs.getAll().get(key);
        // Any stored type reads as text: an int 5 gives "5".
        return value == null ? defaultValue : value.toString();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object value = prefs.getAll().get(key);
        // A value already of the asked type is returned as it is; otherwise its text is parsed as
        // JSON of that type, matching how put writes objects.
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        return new Gson().fromJson(value.toString(), type);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // Kept as text: SharedPreferences holds no double.
    public void putDouble(String key, double value) {
        prefs.edit().putString(key, Double.toString(value)).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, Object value) {
        if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else if (value instanceof Number) {
            putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value == null || value instanceof CharSequence) {
            putString(key, value == null ? null : value.toString());
        } else {
            putString(key, new Gson().toJson(value));
        }
    }

    // Adds one to the count kept under that key and returns the new count.
    public int increment(String key) {
        // A missing or unreadable count starts at 0, so the first call returns 1.
        int count = getInt(key, 0) + 1;
        putInt(key, count);
        return count;
    }

    public void store(String key, int value) {
        putInt(key, value);
    }

    public int load(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    // true when the key was there.
    public boolean remove(String key) {
        // Checked before the removal is queued, since apply writes later.
        boolean present = prefs.contains(key);
        prefs.edit().remove(key).apply();
        return present;
    }

    public int size() {
        return prefs.getAll().size();
    }

    public boolean clear() {
        // Returns false when the cleared file could not be written.
        return prefs.edit().clear().commit();
    }

    // Writes everything to disk now; false when that failed.
    public boolean commit() {
        return prefs.edit().commit();
    }
}
