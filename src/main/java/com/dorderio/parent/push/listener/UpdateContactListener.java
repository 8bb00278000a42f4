/*
 * Relays a contact-update push to updateContact broadcast receivers, passing the raw message text
 * through unchanged as the payload without parsing it.
 */
package com.dorderio.parent.push.listener;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.util.BroadcastHelper;

public class UpdateContactListener extends PushMessageListener {

    public UpdateContactListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        BroadcastHelper.getInstance().sendNativeBroadcast(service,
                "com.dorderio.parent.updateContact",
                msg);
    }
}
