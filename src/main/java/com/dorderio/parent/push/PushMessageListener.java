/*
 * Base for push message callbacks; it keeps the CoreService that subclasses act on.
 */
package com.dorderio.parent.push;

public abstract class PushMessageListener {

    public CoreService service;
    public PushMessageListener(CoreService service) {
        this.service = service;
    }

    public abstract void onReceiveMsg(String msg);
}
