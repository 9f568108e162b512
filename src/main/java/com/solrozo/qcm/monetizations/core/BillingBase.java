/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solrozo.qcm.monetizations.core;

public abstract class BillingBase {
}
