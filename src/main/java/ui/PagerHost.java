package ui;

import androidx.fragment.app.Fragment;

/**
 * An activity showing its screens as pages of a pager.
 */
public interface PagerHost {

    /** The page fragment at the position, null when it is not created. */
    Fragment getFragmentAt(int position);

    /** The position of the page shown. */
    int getCurrentPosition();
}
