package com.quasatro.core.interfaces;

public interface Callback<T> {
    void onComplete(T t);
}
