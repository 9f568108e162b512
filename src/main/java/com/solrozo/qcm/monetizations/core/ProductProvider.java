/*
 * Supplies a single SkuProduct through one getter for callers needing product data.
 */
package com.solrozo.qcm.monetizations.core;

public interface ProductProvider {
    SkuProduct getSkuProduct();
}
