package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK (not served by any registry): the callback a LocationClient
 * reports each fix to.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
