/*
 * Keeps key-value entries for one named CacheStore, encrypted with a key derived from a
 * per-install id. put2 turns a value into text (plain for numbers and strings, JSON otherwise),
 * encrypts it and stores it; getString2 decrypts, and the typed getters and getValue parse that
 * text back. The instance id is read from the same store under "instanceId", created from the
 * device id on first use, and hashed by getHashKey for every read and write. Static helpers also
 * encode text as Base64 with interleaved count markers and decode it again.
 */
package com.solrozo.qcm.monetizations.core;

import cache.CacheStore;

import app.io2.ProcessPromise;

import device.DeviceIdSource;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.solrozo.qcm.engines.QcmMaker;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;


import security.Encryptor;
import crypto.Hasher;

import utils.ResourceUtils;
import utils.StringUtils;

import json.JsonConverter;

import promise.Promise;

import tasks.BackgroundTask;

public abstract class SecureStore {
    private final String storeName;
    /**
     * One cipher per store; every put and get passes it the hash of the current instance id as
     * key.
     */
    private final Encryptor cipher;
    Context context;
    /**
     * Marker symbols: the index of a symbol in this array is the count it stands for, so "B"
     * counts as 2.
     */
    static final String[] TOKENS = {"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};
    /**
     * Cached after the first resolveInstanceId; changing it changes the key for all later reads
     * and writes.
     */
    private String instanceId = null;

    protected SecureStore(Context context, String name) {
        cipher = new Encryptor();
        this.context = context;
        this.storeName = name;
    }

    // Each marker character gives the distance to the next marker; the other characters form the Base64 payload.
    public static String decodeObfuscated(String src) {
        // Example: for input "2ab1c", the "2" at index 0 sets offset to 3, so "a" and "b" are
        // payload; "1" at index 3 sets offset to 5, and "c" is payload, giving the Base64 text
        // "abc" to decode.
        char[] symbols = src.toCharArray();
        List<String> tokens = Arrays.asList(TOKENS);
        int i = 0;
        int offset = 0;
        String temp = "";
        for (char ch : symbols) {
            if (offset == i) {
                i++;
                String o = "" + symbols[offset];
                // A digit marker is read as its value; any other marker is looked up in TOKENS.
                int t = o.matches("\\d") ? Integer.parseInt(o) : tokens.indexOf(o);
                offset = t + i;
            } else {
                i++;
                temp += ch;
            }
        }
        // The joined payload is Base64 without line breaks, matching the NO_WRAP flag used when
        // encoding.
        return new String(Base64.decode(temp, Base64.NO_WRAP));
    }

    /**
     * Puts a marker before each run of 1 to 9 payload characters; each marker is randomly either
     * the digit or its TOKENS symbol, so the same input gives a different output each call.
     */
    public static String encodeObfuscated(String src) {
        char[] data = Base64.encodeToString(src.getBytes(), Base64.NO_WRAP).toCharArray();
        Random rnd = new Random();
        int i = 0;
        int offset = 0;
        String temp = "";
        for (char ch : data) {
            if (i == offset) {
                // randomBelow(1, 10) yields 1 to 9, so every count is a single digit and TOKENS
                // index 0 is never used here.
                int t = randomBelow(1, 10);
                offset += t;
                if (rnd.nextBoolean())
                    temp += t;
                else
                    temp += TOKENS[t];
            }
            temp += ch;
            i++;
        }
        return temp;
    }

    public static String base64Decode(String src) {
        return new String(Base64.decode(src, Base64.NO_WRAP));
    }

    /**
     * Tries ANDROID_ID first, then DeviceIdSource when that is empty; if both are empty it returns
     * a new random UUID, which differs on every call unless the caller stores it.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtils.isEmpty(androidId) && context != null) {
            String deviceIdFromOthers = DeviceIdSource.getId();
            if (!StringUtils.isEmpty(deviceIdFromOthers)) {
                deviceId = deviceIdFromOthers;
            } else {
                deviceId = androidId;
            }
        } else {
            deviceId = androidId;
        }
        if (StringUtils.isEmpty(deviceId))
            deviceId = UUID.randomUUID().toString();
        return deviceId;
    }

    private static String hash(String src) {
        return Hasher.hash(src.getBytes());
    }

    /**
     * The id is stored in plain text under "instanceId", next to the encrypted entries of the same
     * store, so it survives restarts and keeps the derived key stable.
     */
    public static String loadInstanceId(Context context, String storeName) {
        CacheStore store = QcmMaker.getInstance().getCacheStore(storeName);
        String instanceId = store.getString("instanceId");
        if (StringUtils.isEmpty(instanceId)) {
            instanceId = getDeviceId(context);
            store.put("instanceId", instanceId);
        }
        return instanceId;
    }

    /**
     * Draws from 0 to max-1 and retries until the value is at least min, so the result lies in
     * [min, max).
     */
    public static int randomBelow(int min, int max) {
        int r;
        Random rand = new Random();

        do {
            r = rand.nextInt(max);
        } while (r < min);

        return r;
    }

    /**
     * Runs put2 on a background task; the promise carries no value.
     */
    public promise.Promise putAsync(String key, Object o) {
        return ProcessPromise.wrap(new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground(Promise.PromiseArgs args) {
                put2(key, o);
                return null;
            }
        });
    }

    /**
     * A null value removes the key instead of storing anything.
     */
    protected synchronized void put2(String key, Object o) {
        CacheStore prefs = getPrefs();
        if (o == null) {
            prefs.remove(key);
            return;
        }
        String entry;
        // Numbers and strings are stored as their toString text, which ResourceUtils and
        // getString2 read back; any other object is stored as JSON.
        if (o instanceof Number || o instanceof CharSequence)
            entry = o.toString();
        else {
            entry = new JsonConverter().toJson(o);
        }
        // The key is recomputed from the instance id on each call, so a value is written under
        // whatever id is current at that moment.
        entry = cipher.encrypt(entry, getHashKey());
        prefs.put(key, entry);
    }

    protected boolean getBoolean(String key) {
        return ResourceUtils.toBoolean(getString2(key));
    }


    public Context getContext() {
        return context;
    }

    protected double getDouble(String key) {
        return ResourceUtils.toDouble(getString2(key));
    }

    public String resolveInstanceId() {
        if (instanceId != null) return instanceId;
        return instanceId = loadInstanceId(context, storeName);
    }

    protected int getInt2(String key) {
        return ResourceUtils.toInt(getString2(key));
    }

    protected long getLong(String key) {
        return ResourceUtils.toLong(getString2(key));
    }

    protected CacheStore getPrefs() {
        return QcmMaker.getInstance().getCacheStore(storeName);
    }

    /**
     * A null or empty raw entry is returned unchanged without decryption; any failure to read or
     * decrypt yields null.
     */
    protected String getString2(String key) {
        try {
            CacheStore prefs = getPrefs();
            String entry = prefs.getString(key);
            if (TextUtils.isEmpty(entry)) {
                return entry;
            }
            return cipher.decrypt(entry, getHashKey());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Primitive and boxed types go through the typed getters; any other class is parsed from the
     * decrypted JSON. Any exception is printed and gives null.
     */
    protected Object getValue(String key, Class type) {
        try {
            Object output = null;
            if (type == String.class) {
                output = getString2(key);
            } else if (type == int.class || type == Integer.class) {
                output = new Integer(getInt2(key));
            } else if (type == long.class || type == Long.class) {
                output = new Long(getLong(key));
            } else if (type == boolean.class || type == Boolean.class) {
                output = new Boolean(getBoolean(key));
            } else if (type == double.class || type == Double.class) {
                output = new Double(getDouble(key));
            } else {
                String value = getString2(key);
                output = new JsonConverter().fromJson(value, type);
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses with a reflective Type, so generic types such as lists can be read back; failures
     * give null.
     */
    protected Object getValueByType(String key, Type type) {
        try {
            String value = getString2(key);
            return new JsonConverter().fromJson(value, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected promise.Promise getAsync(String key, final Class type) {
        return ProcessPromise.executeDefault(new BackgroundTask() {
            @Override
            protected Object doInBackground(Promise.PromiseArgs args) {
                return getValue(key, type);
            }
        });
    }

    protected promise.Promise getAsyncByType(String key, Type type) {
        return ProcessPromise.executeDefault(new BackgroundTask() {
            @Override
            protected Object doInBackground(Promise.PromiseArgs args) {
                return getValueByType(key, type);
            }
        });
    }

    /**
     * Reads, adds and writes back through putSafe, which swallows store errors, so the sum is
     * returned even if the write failed.
     */
    protected double addDouble(String key, double value) {
        double result = getDouble(key) + value;
        putSafe(key, result);
        return result;
    }

    protected boolean contains2(String id) {
        return getPrefs().contains(id);
    }

    /**
     * Hashing the resolved id means the first call can already read or create the stored id.
     */
    public String getHashKey() {
        return hash(resolveInstanceId());
    }


    public void setInstanceId(String instanceId) {
        setInstanceIdAndSave(instanceId, true);
    }

    /**
     * saveToStore false only updates the cached field, so the stored id and a later process will
     * still use the old one.
     */
    public void setInstanceIdAndSave(String instanceId, boolean saveToStore) {
        this.instanceId = instanceId;
        if (saveToStore) {
            // With a null id, resolveInstanceId loads the stored id or derives one from the
            // device, and that value is saved instead.
            getPrefs().put("instanceId", StringUtils.isEmpty(instanceId) ? resolveInstanceId() : instanceId);
        }
    }

    /**
     * Returns false instead of throwing when put2 fails.
     */
    protected boolean putSafe(String key, Object value) {
        try {
            put2(key, value);
            return true;
        } catch (Exception e) {

        }
        return false;
    }
}
