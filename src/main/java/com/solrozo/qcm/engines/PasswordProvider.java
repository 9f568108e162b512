package com.solrozo.qcm.engines;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import java.util.HashMap;
import java.util.Map;

import cache.CacheStore;

/**
 * The passwords the user typed for packages, by package uri: remembered ones are kept in a store
 * across restarts, the others only in memory; either may expire.
 */
public class PasswordProvider {
    final CacheStore store;
    final Map<String, Entry> memory = new HashMap<>();

    static class Entry {
        String password;
        long expiresAt;

        Entry(String password, Long ttlMillis) {
            this.password = password;
            this.expiresAt = ttlMillis == null ? 0 : System.currentTimeMillis() + ttlMillis;
        }

        boolean isExpired() {
            return expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
        }
    }

    public PasswordProvider(Context context, String name) {
        store = new CacheStore(context).open(name);
    }

    /**
     * The password of the package, or null when none is kept or it has expired.
     */
    public synchronized String getPassword(QPackage qPackage) {
        String uri = qPackage.getUriString();
        Entry entry = memory.get(uri);
        if (entry == null)
            entry = store.get(uri, Entry.class);
        if (entry == null)
            return null;
        if (entry.isExpired()) {
            remove(uri);
            return null;
        }
        return entry.password;
    }

    public void putPassword(QPackage qPackage, String password) {
        putExpiring(qPackage, password, true, null);
    }

    /**
     * Keeps the password, in the store when remember is set (else in memory), for ttlMillis or,
     * when null, until removed.
     */
    public synchronized void putExpiring(QPackage qPackage, String password, boolean remember, Long ttlMillis) {
        String uri = qPackage.getUriString();
        remove(uri);
        Entry entry = new Entry(password, ttlMillis);
        if (remember)
            store.put(uri, entry);
        else
            memory.put(uri, entry);
    }

    public synchronized void remove(String uri) {
        memory.remove(uri);
        store.remove(uri);
    }
}
