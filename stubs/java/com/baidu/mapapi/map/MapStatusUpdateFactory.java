package com.baidu.mapapi.map;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): makes status changes.
 */
public class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
