package exercise.api;

import common.Item;

import com.quasatro.core.entities.CopySheet;

public interface CopyHandler {

    /**
     * Returns Object, so callers cast the result of the copy.
     */
    Object copy(Item item, CopySheet sheet);
}
