/*
 * Notification listener that treats each posted or removed notification as a chance to start the
 * core service, at most once every three minutes. The time of the last check is static, so all
 * instances share one throttle.
 */
package com.dorderio.parent.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.Utility;

import java.util.Date;

@SuppressLint("OverrideAbstract")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationLiveService extends NotificationListenerService {

    public static Date lastCheckTime;

    public NotificationLiveService() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        checkService();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        checkService();
    }


    private void checkService()
    {
        // The first event only records the time; nothing starts until a later event comes more
        // than three minutes after it.
        if(lastCheckTime == null)
        {
            lastCheckTime = new Date();
        }
        else
        {
            // 1000 * 60 * 3 is 180000 ms. For example, an event 200 s after the last check starts
            // the service and resets the clock, while one at 100 s does nothing.
            if(new Date().getTime() - lastCheckTime.getTime() > 1000 * 60 * 3)
            {
                Utility.DebugMsg("通过NotificationLiveService检查推送服务");
                lastCheckTime = new Date();
                ServiceHelper.StartCoreService(getApplicationContext());
            }
        }
    }

}
