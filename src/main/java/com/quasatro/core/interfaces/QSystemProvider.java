package com.quasatro.core.interfaces;

import com.quasatro.core.engines.QSystem;

/**
 * Gives the QSystem that handles a uri, or null to leave the uri to the next provider.
 */
public interface QSystemProvider {
    QSystem getQSystem(String uri);
}
