/*
 * Extends ExpiringPackageCache so that values are encrypted on the way in and decrypted on the way
 * out with a per-user secret. The secret is taken from QcmMaker.resolveUserId, with a fixed
 * fallback when that is empty. A decoder installed in the constructor builds each package's key
 * from its summary id and code version. storeEntry encrypts before handing the value to the
 * parent, and getValue decrypts what the parent returns.
 */
package com.solrozo.qcm.utils;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import cache.CacheStore;

import crypto.CipherBuilder;

import utils.StringUtils;

public class EncryptedPackageCodec extends ExpiringPackageCache {

    String secret;

    public EncryptedPackageCodec(CacheStore cacheStore) {
        super(cacheStore);

        // After the fallback below, secret is not empty unless it is reassigned, so both
        // encryption and decryption run.
        secret = QcmMaker.resolveUserId();
        if (StringUtils.isEmpty(secret)) {
            secret = "without-real-secure";
        }

        setDecoder(new Decoder() {
            @Override
            public Object decode(Object t) {
                return keyOf((QPackage) t);
            }

            public String keyOf(QPackage entry) {
                QSummary summary = entry.getSummary();
                // For example, id "abc" with code version 3 gives the key "abc_3", so a package
                // with a new code version reads a different entry.
                return summary.getId() + "_" + summary.getConfig().getCodeVersion();
            }
        });
    }


    /**
     * A new builder is made on each call with the same iterations and salt, so text encrypted in
     * storeEntry can be decrypted in getValue.
     */
    private static final CipherBuilder createEncryptor() {
        CipherBuilder encryptor = new CipherBuilder();
        encryptor.withIterations(50).withSalt("quasatro-android-app");
        return encryptor;
    }

    @Override
    public String resolve(Object entity) {
        return getValue((QPackage) entity);
    }


    @Override
    public String getValue(QPackage entity) {


        String output = super.getValue(entity);
        try {
            // Empty output is returned as it is; if decryption fails for any reason, the stack
            // trace is printed and the stored text is returned undecrypted.
            return StringUtils.isEmpty(secret) || StringUtils.isEmpty(output) ? output : createEncryptor().decrypt(output, secret);
        } catch (Exception e) {
            e.printStackTrace();
            return output;
        }
    }

    @Override
    public String storeEntry(String key, String value, boolean flag, Long min) {
        return super.storeEntry(key, !StringUtils.isEmpty(secret) ? createEncryptor().encrypt(value, secret) : value, flag, min);
    }
}
