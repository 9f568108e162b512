package com.quasatro.core.interfaces;

/**
 * Tells whether a value passes.
 */
public interface Filter<T> {
    boolean apply(T t);
}
