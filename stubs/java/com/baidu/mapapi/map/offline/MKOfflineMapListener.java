package com.baidu.mapapi.map.offline;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): offline-map state reports.
 */
public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
