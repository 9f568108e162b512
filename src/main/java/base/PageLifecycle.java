package base;

/**
 * A pager page told when it becomes the page shown and when it stops being it.
 */
public interface PageLifecycle {

    void onEnter();

    void onLeave();
}
