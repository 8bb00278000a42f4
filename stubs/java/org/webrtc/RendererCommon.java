package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * how a video fills its box.
 */
public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
