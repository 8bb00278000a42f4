package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * a track that can be switched on and off; no media flows through it.
 */
public class MediaStreamTrack {
    boolean enabled = true;

    /**
     * Returns nothing here; the real setEnabled returns a boolean.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }
}
