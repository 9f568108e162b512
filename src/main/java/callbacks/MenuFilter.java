package callbacks;

/**
 * A step that adjusts a value (a menu, a dialog, a list, a question) before it is used and
 * returns the value to use.
 */
public interface MenuFilter {
    Object apply(Object target);
}
