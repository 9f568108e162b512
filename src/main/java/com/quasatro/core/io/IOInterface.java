package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Reads and writes packages at some kind of location. A package's entry is addressed by the
 * package uri with the entry's path as fragment: "file:///sdcard/a.qcm#summary.json".
 */
public interface IOInterface {

    enum Operation {
        READ(1), WRITE(2), DELETE(4), MOVE(8);

        public final int flag;

        Operation(int flag) {
            this.flag = flag;
        }
    }

    boolean exists(String uri);

    boolean isOperationSupported(String uriString, Operation operation);

    /**
     * The flags of the supported operations, or-ed.
     */
    int getSupportedOperationFlags(String uriString);

    long getLastModifiedAt(URI uri);

    long getContentLength(URI uri) throws IOException;

    IOHandler.QWriter getWriter(QPackage qPackage);

    boolean moveTo(String fromUri, String toUri);

    boolean delete(String uri);

    boolean isEditable(String uri);

    InputStream openInputStream(URI uri);
}
