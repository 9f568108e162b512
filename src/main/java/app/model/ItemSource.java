/*
 * Declares a source that passes items to a consumer and exposes a set of entries.
 */
package app.model;

import items.ItemConsumer;

import java.util.Set;

public interface ItemSource {
    void accept(ItemConsumer consumer);
    Set entries();
}
