package app.flip;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Turns the pager's page with a drag animation: the page is dragged by the pager's width in
 * Config.steps moves, one every Config.interval ms, then let go so the pager settles on the
 * neighbour page. A pager already dragging, or not laid out yet, scrolls there directly.
 */
public class PageFlipper {

    public static class Config {
        final int steps;
        final int interval;

        public Config(int steps, int interval) {
            this.steps = Math.max(1, steps);
            this.interval = Math.max(0, interval);
        }
    }

    final ViewPager pager;
    Config config = new Config(10, 25);

    public PageFlipper(ViewPager pager) {
        this.pager = pager;
    }

    public void setConfig(Config config) {
        if (config != null)
            this.config = config;
    }

    public void flipNext() {
        flip(1);
    }

    public void flipPrevious() {
        flip(-1);
    }

    private void flip(final int direction) {
        PagerAdapter adapter = pager.getAdapter();
        final int target = pager.getCurrentItem() + direction;
        if (adapter == null || target < 0 || target >= adapter.getCount())
            return;
        final int width = pager.getWidth();
        if (width <= 0 || pager.isFakeDragging() || !pager.beginFakeDrag()) {
            pager.setCurrentItem(target, true);
            return;
        }
        // Moving the content left shows the next page, so a forward flip drags by negative steps.
        final float step = -direction * (float) width / config.steps;
        pager.post(new Runnable() {
            int done = 0;

            @Override
            public void run() {
                if (!pager.isFakeDragging())
                    return;
                pager.fakeDragBy(step);
                if (++done < config.steps) {
                    pager.postDelayed(this, config.interval);
                } else {
                    pager.endFakeDrag();
                    if (pager.getCurrentItem() != target)
                        pager.setCurrentItem(target, true);
                }
            }
        });
    }
}
