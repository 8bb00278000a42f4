package com.baidu.mapapi.map;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): makes marker icons.
 */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
