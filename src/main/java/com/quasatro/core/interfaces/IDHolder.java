/*
 * Exposes a string identifier of whatever implements it.
 */
package com.quasatro.core.interfaces;

public interface IDHolder {
    String getId();
}
