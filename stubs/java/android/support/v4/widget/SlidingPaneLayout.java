/*
 * A two-pane sliding layout driven by ViewDragHelper and a ValueAnimator. Unlike the library, it
 * slides whenever the side pane has a width, even when both panes would fit side by side.
 */
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's SlidingPaneLayout (support-v4 r7, the newest served, lacks
 * it): a two-pane layout. The first child (the side pane) lies at the left; the second (the
 * content pane) fills the layout, covers it and slides right by the side pane's width to show it,
 * when dragged sideways or opened in code. closePane slides it back; a tap on the content pane of
 * an open layout closes it too. The listener hears every step and the end of each slide.
 */
public class SlidingPaneLayout extends ViewGroup {
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelOpened(View panel);

        void onPanelClosed(View panel);
    }

    private final int overhang;
    private final ViewDragHelper dragHelper;
    private PanelSlideListener listener;
    private ValueAnimator animator;
    private float slideOffset;
    private int slideRange;

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        overhang = (int) (32 * context.getResources().getDisplayMetrics().density + 0.5f);
        dragHelper = new ViewDragHelper(context, new ViewDragHelper.Callback() {
            public boolean canDragFrom(float x) {
                View content = contentPane();
                return content != null && slideRange > 0 && (slideOffset == 0 || x >= content.getLeft());
            }

            public void onDrag(float dx) {
                cancelAnimation();
                setSlideOffset(slideOffset + dx / slideRange);
            }

            public void onRelease(float xVelocity) {
                // The library uses 400 dp per second as its fling threshold; this stub uses 300.
                float minFling = 300 * getResources().getDisplayMetrics().density;
                boolean open = xVelocity > minFling || (xVelocity > -minFling && slideOffset > 0.5f);
                slideTo(open ? 1 : 0);
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        // The library also reports open when the panes cannot slide; here only a fully slid
        // content pane counts.
        return slideOffset >= 1;
    }

    public void openPane() {
        slideTo(1);
    }

    public void closePane() {
        slideTo(0);
    }

    private View contentPane() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The library throws IllegalStateException when the width is not exact; this stub takes
        // the size whatever the width mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        slideRange = 0;
        if (getChildCount() > 0) {
            View side = getChildAt(0);
            int max = Math.max(0, width - overhang);
            int lw = side.getLayoutParams().width;
            int spec = lw >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lw, max), MeasureSpec.EXACTLY)
                    : lw == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
            side.measure(spec, childHeight);
            slideRange = side.getMeasuredWidth();
        }
        View content = contentPane();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View side = getChildAt(0);
            side.layout(0, 0, side.getMeasuredWidth(), side.getMeasuredHeight());
        }
        View content = contentPane();
        if (content != null) {
            int left = Math.round(slideOffset * slideRange);
            content.layout(left, 0, left + content.getMeasuredWidth(), content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean drag = dragHelper.processTouchEvent(ev);
        View content = contentPane();
        // On an open layout a touch on the content pane belongs to the layout (a tap closes it).
        return drag || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && slideOffset > 0
                && content != null && ev.getX() >= content.getLeft());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = dragHelper.isDragging();
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) dragHelper.processTouchEvent(ev);
        View content = contentPane();
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !wasDragging && slideOffset > 0
                && content != null && ev.getX() >= content.getLeft()) {
            closePane();
        }
        return true;
    }

    private void setSlideOffset(float offset) {
        float clamped = Math.max(0, Math.min(1, offset));
        if (clamped == slideOffset) return;
        slideOffset = clamped;
        View content = contentPane();
        if (content == null) return;
        content.offsetLeftAndRight(Math.round(slideOffset * slideRange) - content.getLeft());
        invalidate();
        if (listener != null) listener.onPanelSlide(content, slideOffset);
    }

    private void cancelAnimation() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    private void slideTo(final float target) {
        cancelAnimation();
        final View content = contentPane();
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                setSlideOffset(target);
                if (listener == null || content == null) return;
                if (target == 1) listener.onPanelOpened(content);
                else listener.onPanelClosed(content);
            }
        });
        animator.start();
    }
}
