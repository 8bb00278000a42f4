/*
 * Location listener whose callback ignores each received location and keeps no state.
 */
package com.dorderio.parent.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class BlankLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        //nothing
    }
}
