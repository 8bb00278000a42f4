package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): the map of a MapView. It keeps the
 * map's status (centre and zoom, held within the zoom range) and its markers, and redraws the
 * view when they change.
 */
public class BaiduMap {
    private final MapView view;
    LatLng center = new LatLng(0, 0);
    float zoom = 12;
    private float maxZoom = 21;
    private float minZoom = 3;
    final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.status.target != null) center = update.status.target;
        zoom = clampZoom(update.status.zoom);
        view.postInvalidate();
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
        zoom = clampZoom(zoom);
        view.postInvalidate();
    }

    /**
     * Other overlays are dropped, while the SDK draws them and returns an Overlay.
     */
    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) markers.add((MarkerOptions) options);
        view.postInvalidate();
    }

    public void clear() {
        markers.clear();
        view.postInvalidate();
    }

    void zoomBy(float delta) {
        zoom = clampZoom(zoom + delta);
        view.postInvalidate();
    }

    private float clampZoom(float z) {
        return Math.max(minZoom, Math.min(maxZoom, z));
    }
}
