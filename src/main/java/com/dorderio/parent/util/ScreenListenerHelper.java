/*
 * Turns the system screen-on, screen-off and user-present broadcasts into calls on one
 * ScreenStateListener. begin registers a single receiver on the stored context, and
 * unregisterListener removes it. The receiver reads the listener field each time a broadcast
 * arrives, so calling begin again only swaps which listener is called.
 */
package com.dorderio.parent.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听开屏、锁屏、解锁
 */
public class ScreenListenerHelper {
    private Context context;
    private ScreenStateListener listener;
    private BroadcastReceiver receiver;

    public ScreenListenerHelper(Context context) {
        this.context = context;
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    /**
     * 开始监听
     */
    public void begin(ScreenStateListener listener) {
        // Set before the early return so that a second begin replaces the callback target while
        // the receiver already registered keeps running.
        this.listener = listener;
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A broadcast with no action, or one that arrives after begin(null), is dropped
                // here instead of throwing.
                if (ScreenListenerHelper.this.listener == null || action == null) {
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    ScreenListenerHelper.this.listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ScreenListenerHelper.this.listener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    ScreenListenerHelper.this.listener.onUserPresent();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    /**
     * 停止监听
     */
    public void unregisterListener() {
        if (receiver != null) {
            try {
                // A failure here, such as the receiver already being unregistered, is only logged.
                // The field is cleared either way so a later begin registers a fresh receiver.
                context.unregisterReceiver(receiver);
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
            receiver = null;
        }
    }
}
