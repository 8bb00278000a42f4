/*
 * Declares a broadcast receiver with a public no-argument constructor and an onReceive that does
 * nothing.
 */
package com.dorderio.parent.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver extends BroadcastReceiver {
    public DaemonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
