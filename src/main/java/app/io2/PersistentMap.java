/*
 * Keeps string-keyed objects in a CacheStore opened on the given database name. Each value is
 * turned into a String by the write decoder on put and back by the read decoder on get. put and
 * remove first fetch the old value through get so they can return it, and any error in these steps
 * is printed and turned into a null result.
 */
package app.io2;

import android.content.Context;

import com.quasatro.core.interfaces.Decoder;

import java.util.Collection;

import cache.CacheStore;
import store.FlagStore;

public class PersistentMap implements FlagStore {
    final CacheStore db;
    final Decoder readDecoder, writeDecoder;
    private final String name;

    public PersistentMap(Context c, String database, Decoder onWrite, Decoder onRead) {
        name = database;
        readDecoder = onRead;
        writeDecoder = onWrite;

        db = new CacheStore(c);
        db.open(database);
    }

    @Override
    public Object put(String key, Object value) {
        try {
            Object old = get(key);
            // writeDecoder must return a String; any other result throws ClassCastException here,
            // which is caught, so nothing is stored and null is returned.
            String ser = (String) writeDecoder.decode(value);
            db.putString(key, ser);
            return old;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int clear() {
        // The count is taken before clearing so the caller learns how many entries were removed.
        int count = size();
        db.clear();
        return count;
    }

    @Override
    public boolean containsKey(String key) {
        return db.contains(key);
    }

    @Override
    public Object get(String key) {
        try {
            key = db.getString(key);
            return readDecoder.decode(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isEmpty() {
        return db.size() <= 0;
    }

    @Override
    public Object remove(String key) {
        try {
            Object old = get(key);
            db.remove(key);
            return old;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int size() {
        return db.size();
    }

    @Override
    public Collection values() {
        throw new RuntimeException("Not yet supported");
    }
}
