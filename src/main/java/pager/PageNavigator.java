package pager;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves a pager one page forward or back, for the next/previous buttons of a walkthrough. The
 * move is animated as a drag across the page, in the number of frames the params set; when the
 * user is already dragging, the pager's own smooth scroll is used instead.
 */
public class PageNavigator {

    /**
     * How many pages the pager shows, and in how many frames a move crosses one page.
     */
    public static class Params {
        final int pageCount;
        final int frames;

        public Params(int pageCount, int frames) {
            this.pageCount = pageCount;
            this.frames = frames;
        }
    }

    final ViewPager pager;
    Params params = new Params(Integer.MAX_VALUE, 0);

    public PageNavigator(ViewPager pager) {
        this.pager = pager;
    }

    public PageNavigator configure(Params params) {
        this.params = params;
        return this;
    }

    /**
     * To the next page; nothing on the last one.
     */
    public boolean moveNext() {
        return moveTo(pager.getCurrentItem() + 1);
    }

    /**
     * To the previous page; nothing on the first one.
     */
    public boolean movePrevious() {
        return moveTo(pager.getCurrentItem() - 1);
    }

    private int pageCount() {
        int count = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        return Math.min(count, params.pageCount);
    }

    boolean moveTo(int index) {
        if (index < 0 || index >= pageCount() || index == pager.getCurrentItem())
            return false;
        int width = pager.getWidth();
        if (params.frames <= 0 || width <= 0 || pager.isFakeDragging() || !pager.beginFakeDrag()) {
            pager.setCurrentItem(index, true);
            return true;
        }
        // Dragging to the left shows the next page. Each frame drags whole pixels (the pager
        // drops fractions), so that the frames add up to exactly one page width.
        final int direction = index > pager.getCurrentItem() ? -1 : 1;
        pager.postOnAnimation(new Runnable() {
            int frame = 0;

            @Override
            public void run() {
                if (!pager.isFakeDragging())
                    return;
                pager.fakeDragBy(direction * (width * (frame + 1) / params.frames - width * frame / params.frames));
                if (++frame < params.frames)
                    pager.postOnAnimation(this);
                else
                    pager.endFakeDrag();
            }
        });
        return true;
    }
}
