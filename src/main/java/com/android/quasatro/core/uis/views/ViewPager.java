/*
 * ViewPager whose paging by touch and keys can be switched off. While swipeEnabled is false, the
 * overridden touch-interception, touch, key-down and key-up handlers return false without calling
 * the pager.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ViewPager extends androidx.viewpager.widget.ViewPager {
    public ViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * True by default. setSwipeOnTouchModeEnable gates the key handlers as well as touch.
     */
    boolean swipeEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setSwipeOnTouchModeEnable(boolean enable) {
        this.swipeEnabled = enable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return swipeEnabled && super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return swipeEnabled && super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
