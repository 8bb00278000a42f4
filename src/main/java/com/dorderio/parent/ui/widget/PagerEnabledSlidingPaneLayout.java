package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SlidingPaneLayout whose side pane, while side sliding is prohibited, opens only by a drag that
 * starts at the left edge: drags elsewhere stay with the content (a ViewPager in it can page).
 * An open pane closes as usual.
 */
public class PagerEnabledSlidingPaneLayout extends SlidingPaneLayout {
    private final float edge;
    private boolean prohibitSideslip = false;
    private boolean ignoreGesture = false;

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 dp from the left edge, in pixels.
        edge = 20 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 是否限制侧滑：限制时只有从左边缘开始的滑动才拉出侧栏
     */
    public void setProhibitSideslip(boolean prohibitSideslip) {
        this.prohibitSideslip = prohibitSideslip;
    }

    private boolean ignored(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, at the down event; later events of the same gesture follow
            // that choice.
            ignoreGesture = prohibitSideslip && !isOpen() && ev.getX() > edge;
        }
        return ignoreGesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An ignored gesture is neither intercepted nor handled here, so it goes on to the
        // content.
        return !ignored(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !ignored(ev) && super.onTouchEvent(ev);
    }
}
