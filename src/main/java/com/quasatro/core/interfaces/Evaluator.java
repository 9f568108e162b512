package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

/**
 * Tells whether an answer given for a proposition is the expected one.
 */
public interface Evaluator {
    boolean equals(Qcm.Proposition expected, Qcm.QcmEntity answer);
}
