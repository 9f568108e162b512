/*
 * Forwards every IOInterface call unchanged to a delegate chosen per uri by a Provider. The
 * single-interface constructor wraps its argument in a provider that ignores the uri. Subclasses
 * can override wrapped, or any single method, to redirect or adjust calls.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Hands every operation to a wrapped IOInterface, or to the one a provider gives for the uri.
 */
public abstract class IoInterfaceWrapped implements IOInterface {
    /**
     * Asked on every call and never cached, so each uri may get a different interface.
     */
    final Provider<String, IOInterface> provider;

    public IoInterfaceWrapped(IOInterface ioInterface) {
        this(uri -> ioInterface);
    }

    public IoInterfaceWrapped(Provider<String, IOInterface> provider) {
        this.provider = provider;
    }

    /**
     * Calls that take a URI pass its string form to choose the delegate.
     */
    protected IOInterface wrapped(String uri) {
        return provider.get(uri);
    }

    @Override
    public boolean exists(String uri) {
        return wrapped(uri).exists(uri);
    }

    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return wrapped(uriString).isOperationSupported(uriString, operation);
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        return wrapped(uriString).getSupportedOperationFlags(uriString);
    }

    @Override
    public long getLastModifiedAt(URI uri) {
        return wrapped(uri.toString()).getLastModifiedAt(uri);
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        return wrapped(uri.toString()).getContentLength(uri);
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        // The writer comes from the interface chosen for the package's own uri.
        return wrapped(qPackage.getUriString()).getWriter(qPackage);
    }

    @Override
    public boolean moveTo(String fromUri, String toUri) {
        // Only the source uri picks the delegate, so the move runs through the source's interface
        // even when another interface handles the target.
        return wrapped(fromUri).moveTo(fromUri, toUri);
    }

    @Override
    public boolean delete(String uri) {
        return wrapped(uri).delete(uri);
    }

    @Override
    public boolean isEditable(String uri) {
        return wrapped(uri).isEditable(uri);
    }

    @Override
    public InputStream openInputStream(URI uri) {
        return wrapped(uri.toString()).openInputStream(uri);
    }
}
