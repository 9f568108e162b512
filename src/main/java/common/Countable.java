package common;

/**
 * A page that shows a number of items.
 */
public interface Countable {
    int getCount();
}
