/*
 * Keeps string settings in a Properties table that load reads from a file in the app's files
 * directory, and writes the whole table back after every put. The number getters parse on demand
 * and fall back to the caller's default. Until load succeeds, file is null and writes stay in
 * memory only.
 */
package storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a properties file of the app's files, written at each change.
 */
public class PropertiesStore {

    final Context context;
    final Properties properties = new Properties();
    File file;

    public PropertiesStore(Context context) {
        // The application context is kept when there is one, so a store that outlives a screen
        // does not hold on to that screen's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads the file of that name (none yet is an empty store).
     */
    public PropertiesStore load(String fileName) {
        file = new File(context.getFilesDir(), fileName);
        // Clearing first keeps keys from a file loaded earlier out of the new table.
        properties.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed read, save returns at once, so later puts change only memory and
                // the unreadable file is left as it is.
                file = null;
            }
        }
        return this;
    }

    public synchronized boolean contains(String key) {
        return properties.containsKey(key);
    }

    public synchronized int getInt(String key, int defaultValue) {
        try {
            String value = properties.getProperty(key);
            // A missing key, or text that is not a number such as "abc", gives defaultValue.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized long getLong(String key, long defaultValue) {
        try {
            String value = properties.getProperty(key);
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putInt(String key, Integer value) {
        // A null value removes the key.
        put(key, value == null ? null : String.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    synchronized void put(String key, String value) {
        if (value == null)
            properties.remove(key);
        else properties.setProperty(key, value);
        // Every write rewrites the whole file while the lock is still held.
        save();
    }

    void save() {
        if (file == null)
            return;
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
