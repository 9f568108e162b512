/*
 * Caches one string per package in a CacheStore, with an optional in-memory copy. Entries are
 * keyed by the string the decoder derives from the package, which is the URI by default.
 * storeEntry writes both layers, and the put methods feed it. getValue reads the layers in the
 * order CheckMode sets and drops entries whose expiry time has passed. An entry's expiry lives in
 * the store under "expiration_time_" plus the entry key, and in memory in expirations.
 */
package com.solrozo.qcm.utils;

import contracts.KeyResolver;

import cache.CacheStore;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;


import java.util.HashMap;

import utils.StringUtils;

public class ExpiringPackageCache implements KeyResolver {
    /**
     * Sets the lookup order in getValue: DISABLE reads only the store, CHECK_FIRST tries the
     * in-memory maps before the store, and CHECK_SECOND reads the store before the maps;
     * storeEntry fills the maps in both checking modes.
     */
    public enum CheckMode {
        DISABLE, CHECK_FIRST, CHECK_SECOND
    }

    /**
     * Default decoder, which keys entries by the package's URI string; setDecoder falls back to it
     * when given null.
     */
    public Decoder<String, QPackage> uriDecoder = new Decoder<String, QPackage>() {
        @Override
        public String decode(QPackage value) {
            return value.getUriString();
        }
    };
    /**
     * In-memory values and expiry times in epoch milliseconds, both keyed by the decoded entry and
     * filled only when checkMode is not DISABLE.
     */
    HashMap<String, String> values = new HashMap<String, String>();
    HashMap<String, Long> expirations = new HashMap<String, Long>();
    Decoder<String, QPackage> decoder = uriDecoder;
    CacheStore store;
    CheckMode checkMode = CheckMode.CHECK_FIRST;

    public ExpiringPackageCache(CacheStore store) {
        this.store = store;
    }

    @Override
    public String resolve(Object ref) {
        return getValue((QPackage) ref);
    }

    /**
     * Returns the cached value, or null when the package is null, nothing is stored, the entry has
     * expired or any step throws.
     */
    public String getValue(QPackage qPkg) {
        if (qPkg == null)
            return null;
        try {
            String entry = decoder.decode(qPkg);
            String value = null;
            // now is read once, so every expiry comparison in this call uses the same instant.
            long now = System.currentTimeMillis(), expiration;

            if (checkMode == CheckMode.CHECK_FIRST) {
                Long l = expirations.get(entry);
                // An expired in-memory time removes the stored value and its stored expiry, and
                // the call returns null.
                if (l != null && l < now) {
                    store.remove(entry);
                    store.remove("expiration_time_" + entry);
                } else if (StringUtils.isEmpty(value = values.get(entry))) {
                    // A missing stored expiry defaults to now, which is not below now, so an entry
                    // stored without a duration does not expire: with now = 5000 the test is 5000
                    // < 5000, which is false, and the stored string is returned.
                    expiration = store.getLong("expiration_time_" + entry, now);
                    if (expiration < now) {
                        store.remove(entry);
                        store.remove("expiration_time_" + entry);
                        value = null;
                    } else
                        value = store.getString(entry);
                }
            } else if (checkMode == CheckMode.CHECK_SECOND) {
                // Store first: an expired stored time removes both store keys and returns null
                // without reading the maps.
                expiration = store.getLong("expiration_time_" + entry, now);
                if (expiration < now) {
                    store.remove(entry);
                    store.remove("expiration_time_" + entry);
                } else if (StringUtils.isEmpty(value = store.getString(entry))) {
                    // The maps are consulted only when the store has no non-empty value, and their
                    // expiry is checked the same way.
                    Long l = expirations.get(entry);
                    if (l != null && l < now) {
                        store.remove(entry);
                        store.remove("expiration_time_" + entry);
                        value = null;
                    } else
                        value = values.get(entry);
                }
            } else {
                // DISABLE mode: the store alone decides, with the same default-to-now rule for a
                // missing expiry.
                expiration = store.getLong("expiration_time_" + entry, now);
                if (expiration < now) {
                    store.remove(entry);
                    store.remove("expiration_time_" + entry);
                } else
                    value = store.getString(entry);
            }

            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores persistently with no expiry.
     */
    public String put(QPackage pkg, String value) throws Exception {
        return putValue(pkg, value, true);
    }

    public String putValue(QPackage pkg, String value, boolean persistent) throws Exception {
        String entry = decoder.decode(pkg);
        return storeEntry(entry, value, persistent, null);
    }

    public String putExpiring(QPackage pkg, String value, boolean persistent,
            Long duration) throws Exception {
        // A null package returns null here before any decoding.
        if (pkg == null)
            return null;
        String entry = decoder.decode(pkg);
        return storeEntry(entry, value, persistent, duration);
    }

    /**
     * Writes value under entry and returns the previous value, or null when entry or value is
     * empty. A non-null duration is added to the current time, so a duration of 60000 at time 1000
     * stores expiry 61000, which getValue treats as expired from 61001 on.
     */
    public String storeEntry(String entry, String value, boolean persistent,
            Long duration) {
        if (StringUtils.isEmpty(entry) || StringUtils.isEmpty(value))
            return null;

        Long expiration = null;
        if (duration != null)
            expiration = System.currentTimeMillis() + duration;

        String expirationKey = ("expiration_time_" + entry);
        String oldValue = null;
        // A persistent write replaces the store value and either sets or clears the expiry key, so
        // rewriting without a duration drops an older expiry.
        if (persistent) {
            oldValue = store.getString(entry);
            this.store.putString(entry, value);
            if (expiration != null)
                this.store.putLong(expirationKey, expiration);
            else
                this.store.remove(expirationKey);
        } else {
            // A non-persistent write clears any stored copy, so later reads find the value only in
            // the in-memory maps, and under DISABLE nowhere.
            this.store.remove(entry);
            this.store.remove(expirationKey);
        }

        if (checkMode != CheckMode.DISABLE) {
            if (expiration != null)
                expirations.put(entry, expiration);
            else
                expirations.remove(entry);
            String old = values.put(entry, value);

            // The returned old value prefers the store's previous value and uses the in-memory one
            // only when the store had none or the write was not persistent.
            if (oldValue == null)
                oldValue = old;
        }

        return oldValue;
    }

    public boolean remove(String entry) {
        if (StringUtils.isEmpty(entry))
            return false;
        // Returns whether the store held entry before removal; the expiry key and the in-memory
        // maps are not touched.
        boolean ex = store.contains(entry);
        this.store.remove(entry);
        return ex;
    }

    public void setCheckMode(CheckMode checkMode) {
        this.checkMode = checkMode;
    }

    public void setDecoder(Decoder<String, QPackage> decoder) {
        this.decoder = decoder == null ? uriDecoder : decoder;
    }
}
