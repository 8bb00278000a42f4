/*
 * Starts the core service through ServiceHelper once the system reports that boot has completed,
 * and ignores any other broadcast action.
 */
package com.dorderio.parent.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorderio.parent.util.ServiceHelper;

/**
 * 开机启动：开机完成后启动消息服务（可在应用设置中启用或停用）
 */
public class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is on the left of equals, so an intent with no action is ignored instead of
        // throwing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ServiceHelper.StartCoreService(context);
        }
    }
}
