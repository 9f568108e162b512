package com.quasatro.core.utils;

/**
 * A package uri with the key (password) that opens it, if any.
 */
public class UriKeyPair {
    public final String uri;
    public final String key;

    public UriKeyPair(String uri, String key) {
        this.uri = uri;
        this.key = key;
    }
}
