/*
 * Observes touches without taking them. onInterceptTouchEvent feeds every event to one
 * GestureDetector and returns false. The detector's tap and long-press callbacks find the row
 * under the touch and call the subclass's handlers.
 */
package widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of a recycler view, with the row and its adapter
 * position (-1 when it has none). The touches still reach the rows.
 */
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final GestureDetector detector;

    public RecyclerItemClickListener(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Touches between rows or below the last row find no child and report nothing.
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row != null)
                    onItemClick(row, recyclerView.getChildAdapterPosition(row));
                // The result has no effect, since the detector's return value is unused in
                // onInterceptTouchEvent.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row != null)
                    onItemLongClick(row, recyclerView.getChildAdapterPosition(row));
            }
        });
    }

    protected abstract void onItemClick(View view, int position);

    protected abstract void onItemLongClick(View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Because this never intercepts, onTouchEvent below is not called for these events, so it
        // stays empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
