/*
 * Holds a rating policy's type, texts, icon, creation time and settings bundle; values are set
 * only through Builder. buildUpon seeds a builder from an existing definition. build hands out a
 * new definition on each call, so further builder calls do not change what was already built.
 */
package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;

/**
 * Describes a rating policy: its type names the factory that builds it, its data holds the
 * policy's settings.
 */
public class RatingPolicyDefinition {
    String type;
    String title;
    String description;
    String iconUri;
    /**
     * Set when the object is made. A new Builder fixes it at the builder's creation, and buildUpon
     * carries the original value over.
     */
    long creationTime = System.currentTimeMillis();
    Bundle data = new Bundle();

    RatingPolicyDefinition() {
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUri() {
        return iconUri;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Bundle getData() {
        return data;
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.definition.type = type;
        builder.definition.title = title;
        builder.definition.description = description;
        builder.definition.iconUri = iconUri;
        builder.definition.creationTime = creationTime;
        // data gets a Bundle constructed from this one rather than the same instance, here and in
        // build.
        builder.definition.data = new Bundle(data);
        return builder;
    }

    public static class Builder {
        final RatingPolicyDefinition definition = new RatingPolicyDefinition();

        public Builder() {
        }

        public Builder setType(String type) {
            definition.type = type;
            return this;
        }

        public Builder setTitle(String title) {
            definition.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            definition.description = description;
            return this;
        }

        public Builder putData(String key, Object value) {
            definition.data.put(key, value);
            return this;
        }

        public RatingPolicyDefinition build() {
            // iconUri can only come in through buildUpon, since Builder has no setter for it.
            RatingPolicyDefinition built = new RatingPolicyDefinition();
            built.type = definition.type;
            built.title = definition.title;
            built.description = definition.description;
            built.iconUri = definition.iconUri;
            built.creationTime = definition.creationTime;
            built.data = new Bundle(definition.data);
            return built;
        }
    }
}
