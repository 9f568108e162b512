package com.quasatro.core.interfaces;

import callbacks.ResultCallback2;

/**
 * Receives a result; it is handed on wherever a ResultCallback2 is expected.
 */
public interface Callback<T> extends ResultCallback2<T> {
}
