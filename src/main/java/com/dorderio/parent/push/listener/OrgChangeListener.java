/*
 * Turns any org-structure push into an orgStructChange broadcast with no payload; the incoming
 * message text is not forwarded.
 */
package com.dorderio.parent.push.listener;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.util.BroadcastHelper;

public class OrgChangeListener extends PushMessageListener {

    public OrgChangeListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.dorderio.parent.push.orgStructChange", null);
    }
}
