/*
 * Lets an icon item's title, description and icon uri be changed.
 */
package com.quasatro.core.interfaces;

public interface EditableIconItem extends IconItem {
    void setTitle(String title);

    void setDescription(String description);

    void setIconUri(String iconUri);
}
