package com.solrozo.qcm.monetizations.core;

import java.util.concurrent.TimeUnit;

/**
 * A right to the premium features for a time; Entitlement is the one the managers hand out.
 */
public interface Licence {

    /**
     * The time left before it expires, in the given unit; 0 once expired.
     */
    long getRemainingTime(TimeUnit unit);
}
