package com.quasatro.core.interfaces;

/**
 * An item shown with a title and a description.
 */
public interface Itemizable {
    String getTitle();

    String getDescription();
}
