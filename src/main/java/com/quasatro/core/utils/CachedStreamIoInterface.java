/*
 * Wraps an IOInterface for reading only and keeps the full contents of opened URIs in memory, so
 * later opens of the same URI are served from the buffer. The cache is a static synchronized map
 * from URI text to a stream source, shared by every instance, so clearing or filling it through
 * one instance affects all. openInputStream checks the cache first, otherwise reads through the
 * wrapped interface and, if the filter allows, buffers and stores the bytes. Writing is refused.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import functions.Predicate;

import utils.DataUriDecoder;

public class CachedStreamIoInterface extends IoInterfaceWrapped {

    Predicate<String> shouldInCacheFilter;

    static Map<String, Callable<InputStream>> uriStreamMap = Collections.synchronizedMap(new HashMap<>());

    public CachedStreamIoInterface(IOInterface ioInterface) {
        this(ioInterface, true);
    }

    /**
     * With cacheAll false the filter rejects every id, so new streams are not buffered, yet
     * entries already in the shared cache are still served.
     */
    public CachedStreamIoInterface(IOInterface ioInterface, boolean cacheAll) {
        super(ioInterface);
        shouldInCacheFilter = cacheAll ? null : (Predicate<String>) s -> false;
    }

    public void clearCache() {
        uriStreamMap.clear();
    }

    public Callable<InputStream> clearCache(String id) {
        return uriStreamMap.remove(id);
    }


    /**
     * A null source removes the entry instead of storing null.
     */
    public void putInCache(String id, Callable<InputStream> inStreamCallable) {
        if (inStreamCallable != null)
            uriStreamMap.put(id, inStreamCallable);
        else
            uriStreamMap.remove(id);
    }

    /**
     * The same stream object is returned on every open; openInputStream resets it first, so each
     * reader starts at its mark, which is the start unless mark was called.
     */
    public void putInCache(final String id, final ByteArrayInputStream in) {
        putInCache(id, () -> in);
    }

    public CachedStreamIoInterface(Provider<String, IOInterface> ioInterfaceProvider) {
        this(ioInterfaceProvider, null);
    }

    /**
     * A null filter caches every URI.
     */
    public CachedStreamIoInterface(Provider<String, IOInterface> ioInterfaceProvider, Predicate<String> shouldInCacheFilter) {
        super(ioInterfaceProvider);
        this.shouldInCacheFilter = shouldInCacheFilter;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        throw sneakyThrow(new IOException("This io system doesn't support writing"));
    }

    @Override
    public InputStream openInputStream(URI uri) {

        String id = uri.toString();

        // Locks on the interned URI text, so concurrent opens of one URI run one at a time and
        // only one of them reads and fills the cache, while different URIs do not block each
        // other.
        synchronized (id.intern()) {
            try {
                InputStream in = null;
                Callable<InputStream> source = uriStreamMap.get(id);
                if (source != null)
                    in = source.call();
                // A cached source that yields null counts as a miss, and the URI is read again
                // through the wrapped interface.
                if (in == null) {
                    in = super.openInputStream(uri);

                    if (shouldInCacheFilter != null && !shouldInCacheFilter.apply(id)) {
                        return in;
                    }

                    // The whole stream is read into memory here; each later open gets a new
                    // ByteArrayInputStream over a fresh copy of these bytes, so readers do not
                    // share a position.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataUriDecoder.copy(in, byteArrayOutputStream);
                    in = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());


                    final InputStream finalIn = in;
                    Callable<InputStream> finalSource = () -> new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    uriStreamMap.put(id, finalSource);
                    return in;
                } else {
                    if (in instanceof ByteArrayInputStream)
                        ((ByteArrayInputStream) in).reset();
                    return in;
                }
            } catch (Exception e) {
                // Every failure, including one from a cached source, is rethrown as an undeclared
                // IOException naming the uri.
                throw sneakyThrow(new IOException("Failed to open a stream for uri=" + uri, e));
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
