package com.quasatro.core.utils;

import java.io.File;
import java.net.URI;

public class QFileUtils {

    /**
     * A URI from a uri string or a plain file path; characters a URI can't hold (spaces ...) are
     * escaped, and a path gives a URI without scheme.
     */
    public static URI createURI(String uri) {
        try {
            return new URI(uri);
        } catch (Exception e) {
            int hash = uri.indexOf('#');
            String main = hash >= 0 ? uri.substring(0, hash) : uri;
            String fragment = hash >= 0 ? uri.substring(hash + 1) : null;
            int colon = main.indexOf(':');
            String scheme = colon > 1 && !main.startsWith(File.separator) ? main.substring(0, colon) : null;
            String rest = scheme != null ? main.substring(colon + 1) : main;
            try {
                return new URI(scheme, rest, fragment);
            } catch (Exception e2) {
                throw new IllegalArgumentException("Invalid uri: " + uri, e2);
            }
        }
    }
}
