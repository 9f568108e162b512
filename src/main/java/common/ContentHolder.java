package common;

/**
 * A page that holds a loaded content.
 */
public interface ContentHolder {
    boolean isContentEmpty();
}
