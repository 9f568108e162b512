package com.quasatro.core.interfaces;

/**
 * What a question type allows when a test is built from it.
 */
public interface QcmTypeHandler {

    /**
     * The handler of any type that has no handler of its own: its propositions may be shuffled.
     */
    QcmTypeHandler DEFAULT = () -> true;

    /**
     * Types whose propositions are an ordered sequence (an order to restore, columns to match)
     * keep their order.
     */
    QcmTypeHandler ORDERED = () -> false;

    boolean isTypeAllowPropositionRandomization();
}
