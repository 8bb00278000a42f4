/*
 * Paints a map with no tiles, placing the centre and each marker by Web Mercator on a world
 * 256·2^zoom pixels wide. At zoom 1, a marker 90° east of the centre sits 128 px to its right. The
 * zoom buttons change the BaiduMap's zoom when the finger is lifted.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): a plain map view with no tiles. It
 * paints a grid that moves with the map's centre, the markers of its BaiduMap at their places
 * (Web Mercator projection at the map's zoom level) and, when shown, two zoom buttons.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean zoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
        invalidate();
    }

    /** Nothing runs in the background of the stand-in: resuming and pausing change nothing. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    private static double projectX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double projectY(double latitude) {
        double phi = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(234, 230, 220));
        int w = getWidth(), h = getHeight();
        double scale = 256 * Math.pow(2, map.zoom);
        double cx = projectX(map.center.longitude) * scale, cy = projectY(map.center.latitude) * scale;
        float cell = 64 * density;
        paint.setColor(Color.rgb(214, 208, 192));
        paint.setStrokeWidth(density);
        for (float x = (float) ((((w / 2f - cx) % cell) + cell) % cell); x < w; x += cell) {
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (float y = (float) ((((h / 2f - cy) % cell) + cell) % cell); y < h; y += cell) {
            canvas.drawLine(0, y, w, y, paint);
        }
        for (MarkerOptions marker : map.markers) {
            if (marker.position == null) continue;
            LatLng p = marker.position;
            float px = (float) (w / 2f + projectX(p.longitude) * scale - cx);
            float py = (float) (h / 2f + projectY(p.latitude) * scale - cy);
            Bitmap icon = marker.icon == null ? null : marker.icon.getBitmap(getContext());
            if (icon != null) {
                canvas.drawBitmap(icon, px - icon.getWidth() / 2f, py - icon.getHeight(), null);
            } else {
                paint.setColor(Color.rgb(220, 50, 40));
                canvas.drawCircle(px, py, 8 * density, paint);
            }
        }
        if (zoomControls) {
            drawButton(canvas, zoomInBox(), "+");
            drawButton(canvas, zoomOutBox(), "-");
        }
    }

    private RectF zoomInBox() {
        float s = 40 * density, m = 12 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - 2 * s, getWidth() - m, getHeight() - m - s);
    }

    private RectF zoomOutBox() {
        float s = 40 * density, m = 12 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - s, getWidth() - m, getHeight() - m);
    }

    private void drawButton(Canvas canvas, RectF box, String label) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(box.height() * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    /**
     * Only taps on the two zoom buttons change the map here, while Baidu's map view also pans and
     * zooms under drag and pinch gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomControls) return super.onTouchEvent(event);
        boolean onIn = zoomInBox().contains(event.getX(), event.getY());
        boolean onOut = zoomOutBox().contains(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (onIn) map.zoomBy(1);
            if (onOut) map.zoomBy(-1);
        }
        return onIn || onOut || super.onTouchEvent(event);
    }
}
