/*
 * Plain holder of one author's id, shown name and photo URI, exposing the id through IDHolder.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.IDHolder;

/**
 * A person who wrote or edited a package.
 */
public class Author implements IDHolder {
    public String id;
    public String displayName;
    public String photoUri;
    /**
     * Set once at construction from the system clock; nothing here moves it afterwards.
     */
    public long updatedAt = System.currentTimeMillis();

    public Author() {
    }

    public Author(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getUpdatedAtTimeStamp() {
        return updatedAt;
    }
}
