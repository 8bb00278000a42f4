package android.support.v4.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Stand-in for the support library's ViewDragHelper (support-v4 r7, the newest served, lacks it):
 * follows one horizontal drag inside a parent for SlidingPaneLayout (DrawerLayout holds one for its
 * mEdgeSize). The parent decides where a drag may begin; once the finger has moved past the touch
 * slop, more sideways than up or down, each move is handed on and the release comes with the
 * horizontal velocity.
 */
public class ViewDragHelper {
    /**
     * The library's Callback is a public abstract class of view-capture hooks, but this interface
     * only sees x positions, moves and release velocity.
     */
    interface Callback {
        boolean canDragFrom(float x);

        void onDrag(float dx);

        void onRelease(float xVelocity);
    }

    private final Callback callback;
    private final int touchSlop;
    private int mEdgeSize;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean tracking, dragging;

    ViewDragHelper(Context context, Callback callback) {
        this.callback = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdgeSize = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    boolean isDragging() {
        return dragging;
    }

    /** Feeds one touch event; true while a drag is under way. */
    boolean processTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                tracking = callback.canDragFrom(downX);
                if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) break;
                velocityTracker.addMovement(ev);
                float x = ev.getX();
                if (!dragging && Math.abs(x - downX) > touchSlop
                        && Math.abs(x - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    callback.onDrag(x - lastX);
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                if (dragging && velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    callback.onRelease(velocityTracker.getXVelocity());
                }
                tracking = dragging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return wasDragging;
        }
        return dragging;
    }
}
