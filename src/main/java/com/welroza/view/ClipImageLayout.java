/*
 * Lets the user frame a square part of a picture and cuts it out. init decodes a downsampled
 * bitmap, and onSizeChanged places a centred square frame 20dp in from the shorter side. The first
 * onDraw after either fits the picture's shorter side to the frame. One-finger drags and pinches
 * edit a single Matrix, and keepFrameCovered corrects it after each change so the picture still
 * fills the frame. clip redraws the bitmap through that matrix into a frame-sized bitmap.
 */
package com.welroza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The clip screen's view: the picture given to init(path), under a square frame. One finger moves
 * it, two fingers zoom it; it always covers the frame. clip() returns what the frame shows.
 */
public class ClipImageLayout extends View {

    private Bitmap bitmap;
    /**
     * Maps bitmap pixels to view coordinates; drawing, both gestures and clip share it.
     */
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Centre of the fingers at the previous event, so a move pans by the change in that centre.
     */
    private float lastX, lastY;
    /**
     * False until onDraw fits the picture; init and onSizeChanged clear it so the picture is
     * refitted.
     */
    private boolean placed;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(Color.argb(0xAA, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus by the factor since the last scale event;
                // keepFrameCovered then undoes any shrink below the frame.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Loads the picture (the first one when several paths are joined by "|"), scaled down to at
     * most 1280 pixels a side.
     */
    public void init(String path) {
        // Only the text before the first | is read as the file path.
        String file = path.split("\\|")[0];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int sample = 1;
        // Doubles the sample until the longer side fits in 1280; for example, 4000x3000 gives 4,
        // decoding to about 1000x750. An unreadable file leaves the bounds at -1, so the loop
        // stops at 1 and the decode below gives null.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(file, options);
        placed = false;
        requestLayout();
        invalidate();
    }

    /**
     * The part of the picture inside the frame, at the size the frame has on screen.
     */
    public Bitmap clip() {
        // The result is frame-sized in screen pixels, not bitmap pixels. Translating by the
        // frame's corner moves that corner to (0,0), so drawing with the same matrix yields
        // exactly what the frame shows.
        int side = (int) frame.width();
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.translate(-frame.left, -frame.top);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // For example, a 1080x1920 view at density 3 has a 60px margin, giving a 960px frame from
        // (60,480) to (1020,1440).
        float side = Math.min(w, h) - 2 * margin;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        placed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            if (!placed && frame.width() > 0) {
                // fit the shorter side of the picture to the frame, centred
                float scale = frame.width() / Math.min(bitmap.getWidth(), bitmap.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
                placed = true;
            }
            canvas.drawBitmap(bitmap, matrix, null);
        }
        // Four rectangles shade everything outside the frame without covering it; the border then
        // outlines the frame.
        canvas.drawRect(0, 0, getWidth(), frame.top, shade);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
        canvas.drawRect(frame, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first; the same move events also pan by the change
        // in the fingers' centre.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // the centre of the fingers that stay down
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount() - (skip < 0 ? 0 : 1);
        float x = 0, y = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i) / count;
                y += event.getY(i) / count;
            }
        }
        // Only moves pan; down and up events just reset lastX and lastY, so a new touch never
        // makes the picture jump.
        if (action == MotionEvent.ACTION_MOVE && bitmap != null) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepFrameCovered();
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** No smaller than the frame, and no gap between the picture's edges and the frame. */
    private void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        // Maps the bitmap's bounds through the matrix to find where the picture now lies on
        // screen.
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(shown);
        if (shown.width() < frame.width() || shown.height() < frame.height()) {
            // Grows about the frame centre by the larger shortfall ratio; for example, a picture
            // showing 900x1200 on a 960 frame grows by 960/900, about 1.067.
            float grow = Math.max(frame.width() / shown.width(), frame.height() / shown.height());
            matrix.postScale(grow, grow, frame.centerX(), frame.centerY());
            shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(shown);
        }
        float dx = 0, dy = 0;
        // Once the picture is at least frame-sized, it can't leave a gap on both sides of one
        // axis, so at most one shift per axis applies.
        if (shown.left > frame.left) dx = frame.left - shown.left;
        if (shown.right < frame.right) dx = frame.right - shown.right;
        if (shown.top > frame.top) dy = frame.top - shown.top;
        if (shown.bottom < frame.bottom) dy = frame.bottom - shown.bottom;
        matrix.postTranslate(dx, dy);
    }
}
