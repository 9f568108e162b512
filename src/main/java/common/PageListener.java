package common;

/**
 * A page of a pager, told when it becomes the selected page and when it stops being it.
 */
public interface PageListener {
    void onPageSelected();

    void onPageUnselected();

    boolean isPageSelected();
}
