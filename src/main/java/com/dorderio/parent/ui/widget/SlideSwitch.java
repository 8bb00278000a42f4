/*
 * Draws a pill-shaped track, blue when on and grey when off, with a white knob at the matching
 * end, and turns touches into state changes; a finished tap or drag that changes the state also
 * calls the listener's open or close.
 */
package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滑动开关：点按切换，或拖动后按松手位置定开关；用户改变状态时通知监听器，setState 不通知
 */
public class SlideSwitch extends View {
    private static final int COLOR_ON = Color.parseColor("#1E6FD9");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int touchSlop;
    private boolean state = false;
    private SlideListener listener;
    private float downX;
    /**
     * Whether the current gesture has travelled farther than the touch slop horizontally; decides
     * on release between a drag and a tap.
     */
    private boolean moved;

    public interface SlideListener {
        void open();

        void close();
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    /**
     * 设置开关状态（不通知监听器）
     */
    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 52 by 30 dp unless the parent's spec requires an exact or smaller
        // size.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = h / 2f;
        paint.setColor(state ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // The knob centre sits one radius from the chosen end, and its radius is shrunk by a tenth
        // of the height: for h 30, radius 15 and knob radius 12.
        float inset = h / 10f;
        float cx = state ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch returns false so the events go on to other handlers.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                moved = false;
                // Stops a scrolling parent from taking over the gesture while the finger drags
                // sideways.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) moved = true;
                break;
            case MotionEvent.ACTION_UP:
                // A drag sets the state by which half the finger leaves from: on a 52-pixel
                // switch, release at x 30 turns it on; a tap just flips it.
                boolean newState = moved ? event.getX() > getWidth() / 2f : !state;
                // The listener hears only real changes, and only after the new state is set.
                if (newState != state) {
                    setState(newState);
                    if (listener != null) {
                        if (newState) listener.open();
                        else listener.close();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
