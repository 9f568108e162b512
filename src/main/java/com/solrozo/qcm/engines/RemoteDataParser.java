/*
 * GenericTypeIndicator subclass that tells the database snapshot to return its value as
 * Map<String, Object>.
 */
package com.solrozo.qcm.engines;

import com.google.firebase.database.GenericTypeIndicator;

import java.util.Map;

class RemoteDataParser extends GenericTypeIndicator<Map<String, Object>> {
    final RemoteDataListener listener;

    RemoteDataParser(RemoteDataListener listener) {
        this.listener = listener;
    }
}
