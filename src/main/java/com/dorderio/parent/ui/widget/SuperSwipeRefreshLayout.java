/*
 * Lays out one content child, the first child that is neither header nor footer, shifted
 * vertically by offset, with the header just above it and the footer just below. A vertical drag
 * is taken from the content only once the content can scroll no further that way and a listener
 * for that direction is set; the offset then follows half the finger travel. Releasing past the
 * header or footer height calls onRefresh or onLoadMore and holds that offset until
 * setRefreshing(false) or setLoadMore(false); while held, no touches are handled here.
 */
package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新、上拉加载更多的容器。内容（XML中的子视图，如列表）到顶后下拉，露出头部视图；拉过头部高度后松手即刷新。
 * 到底后上拉，露出尾部视图；拉过尾部高度后松手即加载更多。setRefreshing(false)、setLoadMore(false) 收回。
 */
public class SuperSwipeRefreshLayout extends ViewGroup {
    /**
     * Direction of the drag in progress; NONE until a drag has started.
     */
    private static final int NONE = 0, PULL = 1, PUSH = 2;

    private final int touchSlop;
    /**
     * A 48 dp fallback threshold, used when there is no header or footer, or it has not been
     * measured yet.
     */
    private final int minDistance;
    private View headerView;
    private View footerView;
    private OnPullRefreshListener pullListener;
    private OnPushLoadMoreListener pushListener;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    /** 内容的上下偏移：下拉为正，上拉为负 */
    private int offset = 0;
    private float initialY;
    private int mode = NONE;
    /**
     * Whether the drag in progress is past its threshold, as last reported through onPullEnable or
     * onPushEnable; reset for each drag.
     */
    private boolean enableState = false;

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setHeaderView(View view) {
        // The old header is removed first so only one header child exists; getTarget skips
        // whichever views are the current header and footer.
        if (headerView != null) removeView(headerView);
        headerView = view;
        if (view != null) addView(view);
    }

    public void setFooterView(View view) {
        if (footerView != null) removeView(footerView);
        footerView = view;
        if (view != null) addView(view);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.pullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        this.pushListener = listener;
    }

    /**
     * 设置刷新状态：true 时头部保持显示，false 时收回
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Holding the offset at the header's height keeps the header fully in view; false moves
        // everything back to 0.
        setOffset(refreshing ? threshold(headerView) : 0);
    }

    /**
     * 设置加载更多状态：true 时尾部保持显示，false 时收回
     */
    public void setLoadMore(boolean loadMore) {
        this.loadingMore = loadMore;
        setOffset(loadMore ? -threshold(footerView) : 0);
    }

    private int threshold(View view) {
        // A header measured at 120 pixels gives 120; with no header, or one not measured yet, the
        // threshold is 48 dp.
        return view != null && view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : minDistance;
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) return child;
        }
        return null;
    }

    private void setOffset(int value) {
        if (offset != value) {
            offset = value;
            // Layout reads offset, so a change shows only after requestLayout; equal values skip
            // the layout pass.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Header and footer get their natural height, while the content is made exactly as tall as
        // this layout.
        int anyHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView || child == footerView) {
                child.measure(exactWidth, anyHeight);
            } else {
                child.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        View target = getTarget();
        if (target != null) {
            target.layout(0, offset, width, offset + height);
        }
        if (headerView != null) {
            // The header's bottom meets the content's top, so with offset 50 and a 120-pixel
            // header it spans -70 to 50 and shows its lower 50 pixels.
            headerView.layout(0, offset - headerView.getMeasuredHeight(), width, offset);
        }
        if (footerView != null) {
            footerView.layout(0, height + offset, width, height + offset + footerView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || loadingMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                View target = getTarget();
                float dy = ev.getY() - initialY;
                if (target == null) break;
                // canScrollVertically(-1) being false means the content is at its top, so a
                // downward move past the slop becomes a pull.
                if (dy > touchSlop && pullListener != null && !target.canScrollVertically(-1)) {
                    startDrag(PULL, ev.getY());
                } else if (dy < -touchSlop && pushListener != null && !target.canScrollVertically(1)) {
                    startDrag(PUSH, ev.getY());
                }
                break;
            default:
                break;
        }
        // Returning true once a mode is set takes the rest of the gesture away from the content.
        return mode != NONE;
    }

    private void startDrag(int newMode, float y) {
        mode = newMode;
        // Resetting the start to the current point makes the offset grow from 0 instead of jumping
        // by the slop already travelled.
        initialY = y;
        enableState = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || loadingMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Half the finger travel, as resistance: moving 300 pixels shifts the content by
                // 150.
                float distance = (ev.getY() - initialY) / 2f;
                if (mode == NONE) {
                    View target = getTarget();
                    // Reached with no drag yet when this layout itself handles the gesture; since
                    // distance is halved, half the slop equals a full slop of finger travel, and a
                    // missing content child counts as being at its end.
                    if (distance > touchSlop / 2f && pullListener != null && (target == null || !target.canScrollVertically(-1))) {
                        startDrag(PULL, ev.getY());
                    } else if (distance < -touchSlop / 2f && pushListener != null && (target == null || !target.canScrollVertically(1))) {
                        startDrag(PUSH, ev.getY());
                    }
                } else if (mode == PULL) {
                    // Clamped at 0, so moving back above the start leaves the content unshifted
                    // rather than lifting it.
                    int d = Math.max(0, (int) distance);
                    setOffset(d);
                    pullListener.onPullDistance(d);
                    boolean enable = d >= threshold(headerView);
                    // onPullEnable is called only when the threshold is crossed in either
                    // direction, not on every move.
                    if (enable != enableState) {
                        enableState = enable;
                        pullListener.onPullEnable(enable);
                    }
                } else {
                    // Upward distance is negative, so it is negated here and the offset set
                    // negative to lift the content and reveal the footer.
                    int d = Math.max(0, (int) -distance);
                    setOffset(-d);
                    pushListener.onPushDistance(d);
                    boolean enable = d >= threshold(footerView);
                    if (enable != enableState) {
                        enableState = enable;
                        pushListener.onPushEnable(enable);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int released = mode;
                // Only a lift past the threshold triggers; a cancelled gesture just springs back.
                boolean fire = enableState && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mode = NONE;
                enableState = false;
                if (released == PULL && fire) {
                    // The held state is set before onRefresh, so a listener that finishes at once
                    // can call setRefreshing(false) and close the header.
                    setRefreshing(true);
                    pullListener.onRefresh();
                } else if (released == PUSH && fire) {
                    setLoadMore(true);
                    pushListener.onLoadMore();
                } else {
                    setOffset(0);
                }
                return true;
            default:
                return true;
        }
    }
}
