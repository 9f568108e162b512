/*
 * Implements IOInterface around a QPackage given at construction, with every operation answering
 * in the negative: existence, support, editability, move and delete return false, timestamps,
 * lengths and flags return 0, and the writer and input stream are null.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.InputStream;
import java.net.URI;

public class ScopedQPackageIOInterface implements IOInterface {


    /**
     * Set once by the constructor and final afterwards.
     */
    private final QPackage qpackage;

    /**
     * Package-private, so only classes in com.quasatro.core.utils can create it.
     */
    ScopedQPackageIOInterface(QPackage qpackage) {
        this.qpackage = qpackage;
    }

    @Override
    public boolean exists(String uri) {
        return false;
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return false;
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        // Zero flags agree with isOperationSupported answering false for every operation.
        return 0;
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return 0;
    }

    @Override
    public long getContentLength(URI uri) {
        return 0;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return null;
    }

    @Override
    public boolean moveTo(String fromUri, String toFile) {
        return false;
    }

    @Override
    public boolean delete(String uri) {
        return false;
    }

    @Override
    public boolean isEditable(String uri) {
        return false;
    }

    @Override
    public InputStream openInputStream(URI uri) {
        return null;
    }
}
