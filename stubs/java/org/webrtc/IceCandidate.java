package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * a network candidate as text, serialised by Gson into the signalling messages.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
