package contracts;

import androidx.fragment.app.Fragment;

import scrolling.PageScroller;

/**
 * A screen that shows pages in a pager: its pages can read the others and move it.
 */
public interface PageHost {
    Fragment getFragment(int position);

    int getCurrentItem();

    void scrollPage(int position, PageScroller.PageScrollCallback callback);
}
