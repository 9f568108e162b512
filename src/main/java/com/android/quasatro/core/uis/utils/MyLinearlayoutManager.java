/*
 * Measures a linear list to wrap its items when width and height are not both EXACTLY; with both
 * exact, LinearLayoutManager measures as usual. onMeasure fetches item views one by one, and
 * measureChild writes each size into the shared measuredDimensions array. The loop sums those
 * sizes on the scroll axis, takes the cross size from the first item, then adds padding and clamps
 * to the spec. The array persists between passes: initMeasuredDimensions seeds it only while both
 * entries are zero, and setOrientation zeroes it when the orientation changes.
 */
package com.android.quasatro.core.uis.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class MyLinearlayoutManager extends LinearLayoutManager {

    private Rect decorRect = new Rect();
    private RecyclerView recyclerView;
    /**
     * Width then height of the last measured item, or the seed. A skipped or failed measurement
     * leaves them as they are, so that item counts with the previous size.
     */
    private int[] measuredDimensions = new int[2];
    private int fallbackSize;
    /**
     * When true, no item is measured and each loop pass adds the current sizes again.
     */
    private boolean measureDisabled;
    private int overScrollMode;

    /**
     * Seeds only while both entries are zero. Vertical gets the parent width and fallbackSize as
     * height; horizontal gets fallbackSize as width and the parent height.
     */
    private void initMeasuredDimensions(int parentWidth, int parentHeight, boolean vertical) {
        int[] dimensions = this.measuredDimensions;
        if (dimensions[0] == 0 && dimensions[1] == 0) {
            if (vertical) {
                dimensions[0] = parentWidth;
                dimensions[1] = this.fallbackSize;
            } else {
                dimensions[0] = this.fallbackSize;
                dimensions[1] = parentHeight;
            }
        }
    }

    private void onExtraChild(int position) {

    }

    private static Field insetsDirtyField;
    private static boolean fieldAccessEnabled = true;

    /**
     * Sets the field named c of lp to true by reflection, caching the lookup in a static. A
     * NoSuchFieldException or IllegalAccessException is not thrown on: it turns the reflection off
     * for all instances, and measuring goes on without it.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (!fieldAccessEnabled) {
            return;
        }

        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("c");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(lp, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            disableFieldAccess();
        }
    }

    /**
     * Evaluates to 0, and measureChild receives it where getChildMeasureSpec takes a parent size.
     */
    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Writes the child's size, with decoration insets and margins, into sizes, then gives the view
     * back to the recycler. On IndexOutOfBoundsException, sizes is left as it was.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] sizes) {
        View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;

        markInsetsDirty(lp);

            calculateItemDecorationsForChild(child, decorRect);

        final int hDecoration = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        widthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthSpec,
                hPadding + hMargin + hDecoration,
                lp.width,
                canScrollHorizontally());

        heightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightSpec,
                vPadding + vMargin + vDecoration,
                lp.height,
                canScrollVertically());

        child.measure(widthSpec, heightSpec);
        // Example: a 300 px child with 8 px decoration per side and 4 px margins per side gives
        // 300 + 16 + 8 = 324.
        sizes[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        sizes[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;
        markInsetsDirty(lp);
        recycler.recycleView(child);
    }

    private static void disableFieldAccess() {
        fieldAccessEnabled = false;
    }

    protected MyLinearlayoutManager() {
        super(null);
    }

    /**
     * The cached sizes are cleared only when the value differs from getOrientation(), so the next onMeasure
     * reseeds them. Passing the same value keeps them.
     */
    @Override
    public void setOrientation(int position) {
        // The null check covers a call from the superclass constructor, which runs before this
        // class's field initializers assign the array.
        if (measuredDimensions != null) {
            if (getOrientation() != position) {
                measuredDimensions[0] = 0;
                measuredDimensions[1] = 0;
            }
        }
        super.setOrientation(position);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean exactSpecifiedDimension = widthMode == View.MeasureSpec.EXACTLY &&
                heightMode == View.MeasureSpec.EXACTLY;

        final int unspec = unspecifiedMeasureSpec();

        if (exactSpecifiedDimension) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        // Setting lowest dimensions
        boolean vertical = getOrientation() == LinearLayoutManager.VERTICAL;
        initMeasuredDimensions(widthSize, heightSize, vertical);

        // Iterating all views.
        recycler.clear();
        // The state count limits which indexes are measured, and the adapter count sets the number
        // of passes. With 10 adapter items and a state count of 8, indexes 8 and 9 go to
        // onExtraChild and reuse the sizes of index 7.
        final int itemCount = state.getItemCount();
        final int childCount = getItemCount();

        // This will be determined while measuring child views.
        int width = 0;
        int height = 0;

        // View iteration differs depending on vertical/horizontal layout
        for (int i = 0; i < childCount; ++i) {
            if (vertical) {
                if (!measureDisabled) {
                    if (i < itemCount) {
                        measureChild(recycler, i, widthSize, unspec, measuredDimensions);
                    } else {
                        onExtraChild(i);
                    }
                }
                height += measuredDimensions[1];
                if (i == 0) {
                    width = measuredDimensions[0];
                }

                // Under UNSPECIFIED every item is summed. Otherwise the loop stops once the total
                // reaches the spec size, e.g. after the fifth 120 px row for a 500 px limit.
                if (heightMode != View.MeasureSpec.UNSPECIFIED && height >= heightSize) {
                    // Already exceeded listview dimension
                    break;
                }
            } else {
                if (!measureDisabled) {
                    if (i < itemCount) {
                        measureChild(recycler, i, unspec, heightSize, measuredDimensions);
                    } else {
                        onExtraChild(i);
                    }
                }
                width += measuredDimensions[0];
                if (i == 0) {
                    height = measuredDimensions[1];
                }
                if (widthMode != View.MeasureSpec.UNSPECIFIED && width >= widthSize) {
                    // Already exceeded listview dimension
                    break;
                }
            }
        }

        // Determining width and height depending on MeasureSpec's SpecMode
        if (widthMode != View.MeasureSpec.EXACTLY) {
            width += getPaddingLeft() + getPaddingRight();
            if (widthMode == View.MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        } else {
            width = widthSize;
        }
        if (heightMode != View.MeasureSpec.EXACTLY) {
            // AT_MOST caps after padding is added: 600 px of rows plus 16 px of padding gives 616,
            // cut to 500. UNSPECIFIED may exceed the spec size.
            height += getPaddingBottom() + getPaddingTop();
            if (heightMode == View.MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);

        // Disable over-scrolling when the content fits, otherwise always allow it.
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // Under an UNSPECIFIED spec on the scroll axis, the list counts as fitting however
            // long its items are.
            final boolean nestedScrollView =
                    vertical && (heightMode == View.MeasureSpec.UNSPECIFIED
                            || height < heightSize)
                            || !vertical && (widthMode == View.MeasureSpec.UNSPECIFIED || width < widthSize);
            ViewCompat.setOverScrollMode(recyclerView, nestedScrollView ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }
}
