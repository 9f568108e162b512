/*
 * Tracks one link press at a time: ACTION_DOWN on a link selects its text and records the span and
 * time, and ACTION_UP on that same span clears the selection and reports a click or long click.
 * The pressed span and time are the only state shared between the two touch events; other actions
 * fall through to LinkMovementMethod.
 */
package links;

import android.content.Context;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Movement method for text with links: a tapped link is reported to the listener (its text, its
 * type and its address) instead of being opened; a link held down is reported as a long click.
 */
public class LinkDialog extends LinkMovementMethod {

    public enum LinkType {
        NONE,
        WEB_URL
    }

    public interface LinkClickListener {
        void onLinkClicked(String text, LinkType type, String url);

        default void onLongClick(String url) {
        }
    }

    private final LinkClickListener listener;
    private final long longPressTimeout;
    private ClickableSpan pressedSpan;
    private long pressedAt;

    public LinkDialog(LinkClickListener listener, Context context) {
        this.listener = listener;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        // Moves go to the superclass; a cancel also forgets the pressed span, so a later ACTION_UP
        // cannot report it.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_CANCEL) {
                pressedSpan = null;
            }
            return super.onTouchEvent(widget, buffer, event);
        }
        ClickableSpan span = findSpan(widget, buffer, event);
        // A touch off any link clears the press, so a down on a link followed by an up elsewhere
        // reports nothing.
        if (span == null) {
            pressedSpan = null;
            Selection.removeSelection(buffer);
            return super.onTouchEvent(widget, buffer, event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = span;
            pressedAt = SystemClock.uptimeMillis();
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
            return true;
        }
        boolean sameSpan = span == pressedSpan;
        // Example: with a 500 ms timeout, an up 600 ms after the down is a long press, while one
        // 400 ms after it is a click.
        boolean longPress = sameSpan && SystemClock.uptimeMillis() - pressedAt >= longPressTimeout;
        pressedSpan = null;
        Selection.removeSelection(buffer);
        // An up on a different link than the one pressed is consumed without any report.
        if (!sameSpan) {
            return true;
        }
        // Only a URLSpan carries an address; other clickable spans give null, which typeOf maps to
        // NONE.
        String url = span instanceof URLSpan ? ((URLSpan) span).getURL() : null;
        // Without a listener, the span handles the click itself, and a long press counts as a
        // plain click.
        if (listener == null) {
            span.onClick(widget);
        } else if (longPress) {
            listener.onLongClick(url);
        } else {
            String text = buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString();
            listener.onLinkClicked(text, typeOf(url), url);
        }
        return true;
    }

    private static ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        if (widget.getLayout() == null) {
            return null;
        }
        // Removes padding and adds scroll to get layout coordinates; the first span covering the
        // character offset under the touch wins.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length == 0 ? null : spans[0];
    }

    static LinkType typeOf(String url) {
        // The prefix check is case-sensitive, so mailto, tel or an uppercase HTTP address gives
        // NONE.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return LinkType.WEB_URL;
        }
        return LinkType.NONE;
    }
}
