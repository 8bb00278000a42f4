package com.dorderio.parent.ui.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The data of a signalling message: the room, the call's pub id and client type (call, join),
 * the sending and receiving user ids (fuid, tuid) with an offer or answer (sdp) or a candidate,
 * the room's status (roomStatus: "alive" or "dead") and the members left (quit: liveCount).
 * Fields left null are not sent.
 */
public class DataBean {
    private String room;
    private String pub;
    private String clientType;
    private String fuid;
    private String tuid;
    private SessionDescription sdp;
    private IceCandidate candidate;
    private String status;
    /**
     * Integer, not int, so an unset count stays null and is left out of the message like the other
     * fields.
     */
    private Integer liveCount;

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public void setTuid(String tuid) {
        this.tuid = tuid;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    public void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    public IceCandidate getCandidate() {
        return candidate;
    }

    public void setCandidate(IceCandidate candidate) {
        this.candidate = candidate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A message without liveCount gives 0 instead of failing on unboxing a null Integer.
     */
    public int getLiveCount() {
        return liveCount == null ? 0 : liveCount;
    }
}
