/*
 * Turns a user-deleted push into a userOnDelete broadcast with no payload; the message text is
 * ignored and no local state changes here.
 */
package com.dorderio.parent.push.listener;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.util.BroadcastHelper;

public class UserOnDeleteListener extends PushMessageListener {
    public UserOnDeleteListener(CoreService service){
        super(service);
    }

    public void onReceiveMsg(String msg){
        BroadcastHelper.getInstance().sendNativeBroadcast(service,
                "com.dorderio.parent.push.userOnDelete",
                null);
    }
}
