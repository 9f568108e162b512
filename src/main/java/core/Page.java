package core;

import com.solrozo.qcm.monetizations.core.SkuProduct;

import base.PageLifecycle;

/**
 * A page of the store screens: it is told when it is left, scrolls back to its top, redraws its
 * content and may take the back press.
 */
public interface Page extends BackHandler, PageLifecycle {

    void onPageExit();

    void scrollToTop();

    // false when nothing was redrawn (no view yet, or no content to redraw).
    default boolean refreshContent() {
        return false;
    }

    // The offer the user picked on this page; none on a page without offers.
    default SkuProduct getSelectedOffer() {
        return null;
    }

    // Shown again: what loaded while the page was off screen is drawn now.
    @Override
    default void onEnter() {
        refreshContent();
    }

    @Override
    default void onLeave() {
        onPageExit();
    }
}
