/*
 * Paints the public bitmap, scaled and filtered, over its bounds, and paints nothing while bitmap
 * is null.
 */
package com.dorderio.parent.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/**
 * 网络图片占位：图片下载完成前不画任何东西，下载后把 bitmap 画满边界
 */
public class URLDrawable extends BitmapDrawable {
    public Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rectangle means the whole bitmap; the bounds set the shown size.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }
}
