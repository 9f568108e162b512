/*
 * Resolves every package to the same key given at construction: resolve casts its argument to
 * QPackage, and keyFor ignores the package and returns that key.
 */
package com.solrozo.qcm.utils;

import contracts.KeyResolver;

import com.quasatro.core.io.QPackage;

public class ConstantKeyProvider implements KeyResolver {

    final String key;

    public ConstantKeyProvider(String key) {
        this.key = key;
    }

    @Override
    public String resolve(Object entity) {
        return keyFor((QPackage) entity);
    }

    public String keyFor(QPackage entry) {
        return key;
    }
}
