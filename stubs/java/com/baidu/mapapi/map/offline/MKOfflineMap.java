package com.baidu.mapapi.map.offline;

/**
 * Stand-in for Baidu's map SDK (not served by any registry): the offline-map store. The stand-in
 * map draws no tiles, so it holds no offline packages: nothing to import, nothing to update, and
 * no state change is ever reported.
 */
public class MKOfflineMap {
    public void init(MKOfflineMapListener listener) {
    }

    /** No package exists, so there is no update information for any id. */
    public void getUpdateInfo(int cityId) {
    }

    /** Returns the number of packages imported: none. */
    public int importOfflineData() {
        return 0;
    }
}
