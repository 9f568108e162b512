package common;

/**
 * An activity that hosts the list pages.
 */
public interface FragmentHost {
}
