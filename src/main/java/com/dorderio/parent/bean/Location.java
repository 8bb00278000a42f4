/*
 * Holds one position copied from a Baidu location fix: longitude, latitude and the address string.
 */
package com.dorderio.parent.bean;

import com.baidu.location.BDLocation;

/**
 * 位置信息，以 JSON {longitude, latitude, addr} 交给页面
 */
public class Location {
    private double longitude;
    private double latitude;
    private String addr;

    /**
     * Overwrites all three fields; a null location throws on the first getter call.
     */
    public void initFromBDLocation(BDLocation location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        addr = location.getAddrStr();
    }
}
