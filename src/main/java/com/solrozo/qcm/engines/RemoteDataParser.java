package com.solrozo.qcm.engines;

import database.TypeIndicator;

/**
 * Type indicator handed to the snapshot conversion in RemoteDataListener.
 */
class RemoteDataParser extends TypeIndicator {
    final RemoteDataListener listener;

    RemoteDataParser(RemoteDataListener listener) {
        this.listener = listener;
    }
}
