/*
 * Captures Bundle's generic type at runtime so RemoteDataListener can decode JSON into Bundle
 * maps.
 */
package com.solrozo.qcm.engines;

import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;

class BundleTypeToken extends TypeToken<Bundle> {
    final RemoteDataListener listener;

    BundleTypeToken(RemoteDataListener listener) {
        this.listener = listener;
    }
}
