/*
 * Draws up to four bitmaps clipped to a circle centred in the padded content area. setImageBitmaps
 * stores them and requests a redraw, onDraw splits the circle's bounding square into cells, and
 * drawCropped centre-crops each bitmap to its cell's shape. With no bitmaps stored, normal
 * ImageView drawing is used.
 */
package com.dorderio.parent.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 圆形头像：一张图时居中裁成圆形；多张时（最多4张）在圆内拼成左右两半或四格，如群头像
 */
public class CircularImageView extends ImageView {
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmaps(ArrayList<Bitmap> list) {
        bitmaps.clear();
        for (Bitmap bitmap : list) {
            // Null entries are skipped and only the first four non-null bitmaps are kept; an empty
            // result falls back to plain ImageView drawing.
            if (bitmap != null && bitmaps.size() < 4) {
                bitmaps.add(bitmap);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmaps.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The square is the smaller content side, centred on the other axis: a 100 by 60 content
        // box gives size 60 and a left offset of 20.
        float size = Math.min(w, h);
        if (size <= 0) return;
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        float half = size / 2f;
        clip.reset();
        clip.addCircle(left + half, top + half, half, Path.Direction.CW);
        // save and restore limit the circular clip to these bitmaps.
        canvas.save();
        canvas.clipPath(clip);
        int n = bitmaps.size();
        for (int i = 0; i < n; i++) {
            RectF cell;
            if (n == 1) {
                cell = new RectF(left, top, left + size, top + size);
            } else if (n == 2 || (n == 3 && i == 0)) {
                cell = new RectF(left + i * half, top, left + i * half + half, top + size);
            } else {
                // With three bitmaps the first fills the left half and the other two stack in the
                // right column; with four, index i goes to column i % 2 and row i / 2.
                int col = n == 3 ? 1 : i % 2;
                int row = n == 3 ? i - 1 : i / 2;
                cell = new RectF(left + col * half, top + row * half, left + col * half + half, top + row * half + half);
            }
            drawCropped(canvas, bitmaps.get(i), cell);
        }
        canvas.restore();
    }

    /** 按格子比例居中裁取图片后画满格子 */
    private void drawCropped(Canvas canvas, Bitmap bitmap, RectF cell) {
        float ratio = cell.width() / cell.height();
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int cw = bw, ch = bh;
        // The wider side is trimmed to the cell's ratio: a 200 by 100 bitmap in a half-width cell
        // (ratio 0.5) keeps width 50, taken from x 75 to 125.
        if ((float) bw / bh > ratio) {
            cw = Math.round(bh * ratio);
        } else {
            ch = Math.round(bw / ratio);
        }
        Rect src = new Rect((bw - cw) / 2, (bh - ch) / 2, (bw - cw) / 2 + cw, (bh - ch) / 2 + ch);
        canvas.drawBitmap(bitmap, src, cell, paint);
    }
}
