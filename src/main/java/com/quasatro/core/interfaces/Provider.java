package com.quasatro.core.interfaces;

/**
 * Gives a value of type R for an argument of type T.
 */
public interface Provider<T, R> {
    R get(T t);
}
