/*
 * Starts and stops the app's background services and checks whether a service class is running.
 * Each method builds an explicit Intent for one service class on the given context.
 */
package com.dorderio.parent.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.ui.webrtc.FloatService;
import com.dorderio.parent.ui.webrtc.MediaService;

import java.util.List;

/**
 * 启动、停止与检查应用的后台服务
 */
public class ServiceHelper {

    public static void StartCoreService(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        try {
            context.startService(intent);
        } catch (IllegalStateException ex) {
            // 后台时 8.0 以上只能以前台服务启动，CoreService 在 onCreate 中调用 startForeground
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent);
            else
                Utility.DebugError(ex);
        }
    }

    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 200 running services and compares fully qualified names, so className must
        // be in the form Class.getName() returns.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(200);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className))
                return true;
        }
        return false;
    }

    public static void startMediaService(Context context) {
        context.startService(new Intent(context, MediaService.class));
    }

    public static void stopFloatService(Context context) {
        context.stopService(new Intent(context, FloatService.class));
    }
}
