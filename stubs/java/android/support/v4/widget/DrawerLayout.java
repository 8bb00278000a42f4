package android.support.v4.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout (support-v4 r7, the newest served, lacks it):
 * the content fills the layout, and a later child with layout_gravity left (or start) is a drawer
 * that lies off screen until a drag from the left edge (within mLeftDragger's edge size) pulls it in
 * over the content. A tap beside an open drawer, or a drag back, closes it.
 */
public class DrawerLayout extends FrameLayout {
    private final ViewDragHelper mLeftDragger;
    private ValueAnimator animator;
    private float offset;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLeftDragger = new ViewDragHelper(context, new ViewDragHelper.Callback() {
            public boolean canDragFrom(float x) {
                return drawer() != null && (offset > 0 || x <= mLeftDragger.getEdgeSize());
            }

            public void onDrag(float dx) {
                if (animator != null) animator.cancel();
                setOffset(offset + dx / drawer().getWidth());
            }

            public void onRelease(float xVelocity) {
                float minFling = 300 * getResources().getDisplayMetrics().density;
                slideTo(xVelocity > minFling || (xVelocity > -minFling && offset > 0.5f) ? 1 : 0);
            }
        });
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT && child.getWidth() > 0) return child;
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean drag = mLeftDragger.processTouchEvent(ev);
        View drawer = drawer();
        return drag || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && offset > 0
                && drawer != null && ev.getX() > drawer.getRight() + drawer.getTranslationX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = mLeftDragger.isDragging();
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) mLeftDragger.processTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !wasDragging && offset > 0) slideTo(0);
        return true;
    }

    private void setOffset(float value) {
        offset = Math.max(0, Math.min(1, value));
        View drawer = drawer();
        if (drawer != null) drawer.setTranslationX(-drawer.getRight() * (1 - offset));
    }

    private void slideTo(float target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
