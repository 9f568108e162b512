/*
 * Stores a subject's id, title, description and icon uri behind plain getters and setters that
 * serve the EditableIconItem and IDHolder contracts. updatedAt starts at creation time and is
 * reset to the current time only by notifyUpdated; the setters leave it unchanged.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

/**
 * What a package is about (a school subject, a topic).
 */
public class Subject implements EditableIconItem, IDHolder {
    String id;
    String title;
    String description;
    String iconUri;
    /**
     * Holds milliseconds from System.currentTimeMillis, read back through getUpdatedAtTimeStamp.
     */
    long updatedAt = System.currentTimeMillis();

    public Subject() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public long getUpdatedAtTimeStamp() {
        return updatedAt;
    }

    public void notifyUpdated() {
        updatedAt = System.currentTimeMillis();
    }
}
