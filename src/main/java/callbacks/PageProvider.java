package callbacks;

import androidx.fragment.app.Fragment;

/**
 * A screen that hands out its pages by position, for a pager to show.
 */
public interface PageProvider {

    /**
     * How many pages there are.
     */
    int getCount();

    /**
     * The page at that position.
     */
    Fragment getItem(int position);
}
