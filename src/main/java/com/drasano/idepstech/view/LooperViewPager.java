package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Picture pager of the landscape viewer. Positions map one to one to the adapter's items.
 * LooperViewPager.OnPageChangeListener and setOnPageChangeListener are ViewPager's own.
 */
public class LooperViewPager extends ViewPager {

    public LooperViewPager(Context context) {
        super(context);
    }

    public LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A pinch on a zoomable page can leave ViewPager with a stale pointer index, which it
        // reports by throwing; such an event is simply not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
