/*
 * Gives the list of qcms, or one qcm by its index.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public interface QcmProvider {
    List<Qcm> getQcms();

    Qcm getQcm(int index);
}
