package common;

/**
 * A list page that scrolls to a position on request (0, 0: back to its top).
 */
public interface Scrollable {
    void scrollTo(int position, int offset);
}
