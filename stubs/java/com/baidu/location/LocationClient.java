package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's location SDK (not served by any registry): a location device with no
 * radio. It reports the position held by setPosition (none at first, a failed fix) to its
 * listeners on the main thread after start() and requestOfflineLocation(), as the real client
 * does, and after start() again every scan span while started. A test or the start sets the position.
 */
public class LocationClient {
    private static Double heldLatitude;
    private static Double heldLongitude;
    private static String heldAddress;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    /** The position the device reports from now on (address may be null). */
    public static synchronized void setPosition(double latitude, double longitude, String address) {
        heldLatitude = latitude;
        heldLongitude = longitude;
        heldAddress = address;
    }

    /** The device has no position: every report is a failed fix. */
    public static synchronized void clearPosition() {
        heldLatitude = null;
        heldLongitude = null;
        heldAddress = null;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        report(option.mode == LocationClientOption.LocationMode.Battery_Saving
                ? BDLocation.TypeNetWorkLocation : BDLocation.TypeGpsLocation, 0, true);
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void requestOfflineLocation() {
        if (started) report(BDLocation.TypeOffLineLocation, 0, false);
    }

    private void report(final int fixType, long delay, final boolean repeat) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                BDLocation location = currentFix(fixType);
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
                if (repeat && started && option.scanSpan >= 1000) report(fixType, option.scanSpan, true);
            }
        }, delay);
    }

    /**
     * The fix comes only from setPosition and is shared by every client, while the real client
     * measures one.
     */
    private BDLocation currentFix(int fixType) {
        synchronized (LocationClient.class) {
            if (heldLatitude == null) {
                return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, BDLocation.TypeCriteriaException, null);
            }
            return new BDLocation(heldLatitude, heldLongitude, fixType, option.needAddress ? heldAddress : null);
        }
    }
}
