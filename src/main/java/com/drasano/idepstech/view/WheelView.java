package com.drasano.idepstech.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain vertical picker: the items are TextViews in a scrolling column with one blank row above
 * and below, so the selected item sits in the middle of three visible rows. A tap on an item or
 * the end of a scroll selects the row in the middle and tells the listener.
 */
public class WheelView extends ScrollView {
    /**
     * Blank rows above and below the items, so the first and last item can reach the middle.
     */
    private static final int OFFSET = 1;
    private static final int DISPLAY_COUNT = OFFSET * 2 + 1;
    private static final int COLOR_SELECTED = Color.parseColor("#0288ce");
    private static final int COLOR_NORMAL = Color.parseColor("#bbbbbb");
    /**
     * Delay between the checks that detect the end of a fling.
     */
    private static final int SCROLL_CHECK_DELAY = 50;

    private LinearLayout container;
    private final List<String> items = new ArrayList<>();
    private int itemHeight;
    private int selectedIndex = 0;
    private int lastScrollY = -1;
    /**
     * Scroll position when the current touch went down; a tap that did not scroll is left to the
     * item's click listener.
     */
    private int downScrollY;
    private OnWheelViewListener onWheelViewListener;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the items. A selection given earlier (setSeletion may come first) is kept and
     * clamped to the new range.
     */
    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        container.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createItemView("", -1));
        }
        for (int i = 0; i < items.size(); i++) {
            container.addView(createItemView(items.get(i), i));
        }
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createItemView("", -1));
        }
        selectedIndex = clamp(selectedIndex);
        refreshItemColors();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    private TextView createItemView(String text, final int index) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(text);
        tv.setTextColor(COLOR_NORMAL);
        if (index >= 0) {
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    smoothScrollTo(0, index * itemHeight);
                    select(index, true);
                }
            });
        }
        return tv;
    }

    /**
     * Out-of-range values, such as -1 for "not found", are clamped (-1 keeps the first item).
     * Before setItems the value is only stored.
     */
    public void setSeletion(int position) {
        if (position < 0) {
            position = 0;
        }
        if (items.isEmpty()) {
            selectedIndex = position;
            return;
        }
        final int index = clamp(position);
        select(index, true);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, index * itemHeight);
            }
        });
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * Null while there are no items.
     */
    public String getSeletedItem() {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(clamp(selectedIndex));
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.onWheelViewListener = listener;
    }

    private int clamp(int index) {
        if (items.isEmpty() || index < 0) {
            return 0;
        }
        return Math.min(index, items.size() - 1);
    }

    private void select(int index, boolean notify) {
        selectedIndex = clamp(index);
        refreshItemColors();
        if (notify && onWheelViewListener != null && !items.isEmpty()) {
            onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    /**
     * The selected item is drawn in the highlight colour, all others in grey.
     */
    private void refreshItemColors() {
        for (int i = 0; i < items.size(); i++) {
            View child = container.getChildAt(i + OFFSET);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the layout fixes the height, the view is exactly three rows tall.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * DISPLAY_COUNT, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void fling(int velocityY) {
        // A slower fling, so it does not run past most of a short list.
        super.fling(velocityY / 3);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downScrollY = getScrollY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                && getScrollY() != downScrollY) {
            startScrollCheck();
        }
        return handled;
    }

    /**
     * Polls the scroll position until it stops changing, then snaps to the nearest row and
     * selects it.
     */
    private void startScrollCheck() {
        lastScrollY = getScrollY();
        postDelayed(scrollCheckTask, SCROLL_CHECK_DELAY);
    }

    private final Runnable scrollCheckTask = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastScrollY) {
                lastScrollY = y;
                postDelayed(this, SCROLL_CHECK_DELAY);
                return;
            }
            if (items.isEmpty() || itemHeight == 0) {
                return;
            }
            int index = clamp(Math.round((float) y / itemHeight));
            if (y != index * itemHeight) {
                smoothScrollTo(0, index * itemHeight);
            }
            select(index, true);
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Highlights the row currently in the middle while scrolling; the listener waits for the
        // scroll to end.
        if (itemHeight > 0 && !items.isEmpty()) {
            int middle = clamp(Math.round((float) t / itemHeight));
            for (int i = 0; i < items.size(); i++) {
                View child = container.getChildAt(i + OFFSET);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(i == middle ? COLOR_SELECTED : COLOR_NORMAL);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollCheckTask);
        super.onDetachedFromWindow();
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }
}
