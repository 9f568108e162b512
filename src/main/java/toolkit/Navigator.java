package toolkit;

/**
 * The screen that shows a package, handed with the events of that package to the views bound to
 * it.
 */
public interface Navigator {
}
