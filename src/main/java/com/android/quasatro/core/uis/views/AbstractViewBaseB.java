/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.android.quasatro.core.uis.views;

public abstract class AbstractViewBaseB {
}
