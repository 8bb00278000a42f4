/*
 * Draws a pull-to-refresh indicator over one child: the touch handlers turn a downward drag, begun
 * while the child cannot scroll up, into a pull of half the finger's travel. Letting go past 64 dp
 * of pull (256 px of travel at density 2) sets refreshing and calls the listener.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's SwipeRefreshLayout (support-v4 r7, the newest served, lacks
 * it): holds one scrolling child. A pull down while the child is at its top draws a round
 * indicator that follows the finger; letting go past the threshold starts refreshing (the
 * indicator spins) and tells the listener. setRefreshing(false) ends it.
 */
public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private float pull;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing refreshing here drops the indicator at once, while the support library's
     * SwipeRefreshLayout animates it away.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        pull = 0;
        invalidate();
    }

    private float threshold() {
        return 64 * density;
    }

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && ev.getY() - downY > touchSlop && childAtTop()) pulling = true;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = childAtTop();
                return pulling;
            case MotionEvent.ACTION_MOVE:
                pull = Math.max(0, (ev.getY() - downY) / 2);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean start = ev.getActionMasked() == MotionEvent.ACTION_UP && pull > threshold();
                pulling = false;
                setRefreshing(start);
                if (start && listener != null) listener.onRefresh();
                return true;
        }
        return pulling;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && pull <= 0) return;
        float radius = 18 * density;
        float cx = getWidth() / 2f;
        float cy = refreshing ? threshold() / 2 + radius : Math.min(pull, threshold()) - radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.rgb(33, 150, 243));
        float start = refreshing ? (SystemClock.uptimeMillis() % 1000) * 0.36f : 0;
        float sweep = refreshing ? 270 : 300 * Math.min(1, pull / threshold());
        float r = radius * 0.55f;
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start - 90, sweep, false, paint);
        if (refreshing) postInvalidateOnAnimation();
    }
}
