/*
 * Location listener that discards every location update it receives.
 */
package com.dorderio.parent.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class AutoLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        //nothing
    }
}
