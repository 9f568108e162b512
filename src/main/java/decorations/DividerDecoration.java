/*
 * Turns an orientation and an optional drawable into item offsets and drawn dividers for a
 * RecyclerView. Both getItemOffsets and onDraw ask hasDivider per child, so the space reserved and
 * the divider drawn always agree; setLastDividerVisible changes that answer for the final adapter
 * position.
 */
package decorations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider between the items of a list: under each item of a vertical list (orientation
 * 1), right of each item of a horizontal one (0). The divider is the theme's list divider unless a
 * drawable is given.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * May be null when the theme defines no list divider; hasDivider then returns false, so no
     * space is reserved and nothing is drawn.
     */
    private final Drawable divider;
    private final int orientation;
    private boolean lastDividerVisible = true;

    public DividerDecoration(Context context, int orientation) {
        // The TypedArray must give up its drawable before recycle, since a recycled array can be
        // reused by the system.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.divider = attrs.getDrawable(0);
        attrs.recycle();
        this.orientation = orientation;
    }

    public DividerDecoration(Context context, int dividerRes, int orientation) {
        this.divider = ContextCompat.getDrawable(context, dividerRes);
        this.orientation = orientation;
    }

    public void setLastDividerVisible(boolean visible) {
        this.lastDividerVisible = visible;
    }

    /**
     * NO_POSITION comes back for a child being removed or not yet bound. With five items and
     * lastDividerVisible false, positions 0 to 3 get a divider and position 4 does not.
     */
    private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        return divider != null && position != RecyclerView.NO_POSITION
                && (lastDividerVisible || position < state.getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent, state)) {
            outRect.setEmpty();
        } else if (orientation == RecyclerView.VERTICAL) {
            // The bottom offset equals the divider's intrinsic height, which leaves exactly the
            // gap onDraw fills below the child.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            if (orientation == RecyclerView.VERTICAL) {
                // Adding the translation keeps the divider attached to the child while item
                // animations move it.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // The divider spans the parent's width inside its padding, not just the child's
                // width.
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
