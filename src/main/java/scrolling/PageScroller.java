package scrolling;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves a view pager to a page and tells the caller once the pager has settled there.
 */
public class PageScroller implements ViewPager.OnPageChangeListener {
    // The home screen's pages: the file list first, the projects next.
    public static final int HOME_PAGE = 0;
    public static final int PROJECT_PAGE = 1;

    final ViewPager viewPager;
    PageScrollConfig config = new PageScrollConfig(1, 0);
    PageScrollCallback pendingCallback;
    int fromPage;
    int targetPage = -1;

    public PageScroller(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Keeps that many pages alive on each side of the current one, so the pages scrolled through
     * are not rebuilt.
     */
    public PageScroller configure(PageScrollConfig config) {
        this.config = config;
        viewPager.setOffscreenPageLimit(config.offscreenPageLimit);
        return this;
    }

    /**
     * The callback runs once the pager rests on the page, at once when it is already there.
     */
    public void scrollToWithListener(int page, PageScrollCallback callback) {
        int current = viewPager.getCurrentItem();
        if (current == page) {
            if (callback != null)
                callback.onPageScroll(viewPager, current, page, getPageCount());
            return;
        }
        fromPage = current;
        targetPage = page;
        pendingCallback = callback;
        viewPager.setCurrentItem(page, true);
    }

    public void scrollPrevious() {
        if (viewPager.getCurrentItem() > 0)
            scrollToWithListener(viewPager.getCurrentItem() - 1, null);
    }

    public void scrollNext() {
        if (viewPager.getCurrentItem() < getPageCount() - 1)
            scrollToWithListener(viewPager.getCurrentItem() + 1, null);
    }

    int getPageCount() {
        return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || targetPage < 0)
            return;
        final PageScrollCallback callback = pendingCallback;
        final int from = fromPage, to = targetPage;
        pendingCallback = null;
        targetPage = -1;
        // Only a pager that reached the page asked for calls back.
        if (callback != null && viewPager.getCurrentItem() == to)
            viewPager.postDelayed(() -> callback.onPageScroll(viewPager, from, to, getPageCount()), config.callbackDelay);
    }

    /**
     * Pages kept alive on each side, and the delay (ms) between the pager settling and the
     * callback.
     */
    public static class PageScrollConfig {
        final int offscreenPageLimit;
        final int callbackDelay;

        public PageScrollConfig(int offscreenPageLimit, int callbackDelay) {
            this.offscreenPageLimit = offscreenPageLimit;
            this.callbackDelay = callbackDelay;
        }
    }

    public interface PageScrollCallback {
        void onPageScroll(ViewPager viewPager, int currentPage, int nextPage, int pageCount);
    }
}
