package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.io.IOException;

public class MockUps {

    /**
     * A new empty package of system at uri, made to be filled in code.
     */
    public static QPackage qPackage(String uri, QSystem system) throws IOException {
        if (system == null)
            throw new IOException("No system for " + uri);
        return system.create(uri, new QSummary(""));
    }
}
