package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK (not served by any registry): the settings a LocationClient
 * reports by: the mode gives the fix type, the scan span repeats the report, and the address is
 * given only when asked for.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    int scanSpan;
    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    /** The stand-in device raises no cache errors, so this changes nothing. */
    public void SetIgnoreCacheException(boolean ignore) {
    }

    /** Milliseconds between reports; below 1000 the client reports once per request. */
    public void setScanSpan(int span) {
        this.scanSpan = span;
    }

    public void setIsNeedAddress(boolean need) {
        this.needAddress = need;
    }
}
