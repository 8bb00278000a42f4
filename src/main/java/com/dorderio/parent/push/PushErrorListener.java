/*
 * Base for push error callbacks; it keeps the CoreService that subclasses act on.
 */
package com.dorderio.parent.push;

public abstract class PushErrorListener {

    public CoreService service;
    public PushErrorListener(CoreService service) {
        this.service = service;
    }

    public abstract void onError(int errorCode,String errorMessage);
}
