package common;

import base.PageLifecycle;

/**
 * A pager page that keeps its own active state: it is activated when it becomes the page shown
 * (onEnter) and deactivated when it stops being it (onLeave), and redraws its views on demand.
 */
public interface PageStateListener extends PageLifecycle {

    boolean isActive();

    void onActivated();

    void onDeactivated();

    /**
     * Redraws the page's views; false when nothing was redrawn.
     */
    boolean refreshViews();

    @Override
    default void onEnter() {
        onActivated();
    }

    @Override
    default void onLeave() {
        onDeactivated();
    }
}
