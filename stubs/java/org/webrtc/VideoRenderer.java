package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * a renderer that a video track feeds, drawing through its callbacks. The stand-in renders
 * nothing.
 */
public class VideoRenderer {
    /** Where a renderer draws; made by VideoRendererGui.create. */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
