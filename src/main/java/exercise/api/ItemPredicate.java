package exercise.api;

import common.Item;

public interface ItemPredicate {

    /**
     * Returns true when the item should be kept.
     */
    boolean test(Item item);
}
