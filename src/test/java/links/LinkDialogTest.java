/*
 * Checks LinkDialog as a TextView movement method: a tap on a link goes to its LinkClickListener
 * with the link text, type and url instead of opening the link, and a press held long enough
 * becomes onLongClick with just the url. linkText builds a view with one anchor, and the touches
 * land at (2, 2), inside the start of that link.
 */
package links;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkDialogTest {

    private final List<String> calls = new ArrayList<>();

    private TextView linkText() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(Html.fromHtml("<a href='https://example.org/help'>Help</a>"));
        view.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, LinkDialog.LinkType type, String url) {
                calls.add(text + "|" + type + "|" + url);
            }

            @Override
            public void onLongClick(String url) {
                calls.add("long|" + url);
            }
        }, view.getContext()));
        // Fixed measure and layout at 400 by 100 place the text so that point (2, 2) lies on the
        // link.
        view.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 100);
        return view;
    }

    /**
     * Sends a down and an up at the same point; the up's event time is upAt, so the gap between
     * the two times is the press length.
     */
    private static void touch(TextView view, long downAt, long upAt) {
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, upAt, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    @Test
    public void aTappedLinkReachesTheListenerInsteadOfOpening() {
        touch(linkText(), SystemClock.uptimeMillis(), SystemClock.uptimeMillis());
        assertEquals("[Help|WEB_URL|https://example.org/help]", calls.toString());
    }

    @Test
    public void aLinkHeldDownIsALongClick() {
        TextView view = linkText();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // The down and the up are 1000 ms apart, so only the long-click callback is recorded,
        // never onLinkClicked.
        SystemClock.sleep(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        assertEquals("[long|https://example.org/help]", calls.toString());
    }
}
