package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Picture pager of the landscape viewer; positions map one to one to the adapter's items.
 * LooperViewPager.OnPageChangeListener and setOnPageChangeListener are ViewPager's own.
 */
public class LooperViewPager extends ViewPager {

    public LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
