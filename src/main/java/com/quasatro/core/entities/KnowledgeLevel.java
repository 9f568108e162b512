/*
 * Editable, identified level with a title, description, icon URI and an integer difficulty, plus a
 * timestamp that notifyUpdated refreshes from the system clock. clone copies every field, the
 * timestamp included, so a copy keeps the original's update time until it is notified itself.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

/**
 * A level of knowledge a package asks for, ranked by its difficulty.
 */
public class KnowledgeLevel implements EditableIconItem, IDHolder, Cloneable {
    String id;
    String title;
    String description;
    String iconUri;
    int difficulty;
    /**
     * Set at construction. Only notifyUpdated moves it forward; the setters leave it as it is.
     */
    long updatedAt = System.currentTimeMillis();

    public KnowledgeLevel() {
    }

    public KnowledgeLevel(String id) {
        this.id = id;
    }

    public KnowledgeLevel(String id, int difficulty) {
        this.id = id;
        this.difficulty = difficulty;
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

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public long getUpdatedAtTimeStamp() {
        return updatedAt;
    }

    public void notifyUpdated() {
        updatedAt = System.currentTimeMillis();
    }

    @Override
    public KnowledgeLevel clone() {
        // The strings are shared with the original, which is enough because they are immutable.
        // Setter calls on the copy do not touch the original.
        KnowledgeLevel clone = new KnowledgeLevel(id, difficulty);
        clone.title = title;
        clone.description = description;
        clone.iconUri = iconUri;
        clone.updatedAt = updatedAt;
        return clone;
    }

    @Override
    public String toString() {
        // Falls back to the difficulty number when no title is set; difficulty 3 shows as "3".
        return title != null ? title : String.valueOf(difficulty);
    }
}
