package com.quasatro.core.interfaces;

/**
 * Turns an input of type I into a value of type T.
 */
public interface Decoder<T, I> {
    T decode(I input) throws Exception;
}
