package contracts;

import common.Countable;

/**
 * A page whose items can be read by position.
 */
public interface ItemSource<T> extends Countable {
    T getItem(int position);
}
