package com.dorderio.parent.ui.webrtc;

/**
 * One message of the call signalling socket: {"event": ..., "data": {...}}.
 */
public class WebRtcBean {
    private String event;
    /**
     * Null when a message carries no data; check it before reading any field.
     */
    private DataBean data;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }
}
