package contracts;

import common.PageListener;

/**
 * A page that is shown and hidden: the page listener's selection under these names.
 */
public interface Pageable extends PageListener {
    void onPageShown();

    void onPageHidden();

    boolean isPageShown();

    @Override
    default void onPageSelected() {
        onPageShown();
    }

    @Override
    default void onPageUnselected() {
        onPageHidden();
    }

    @Override
    default boolean isPageSelected() {
        return isPageShown();
    }
}
