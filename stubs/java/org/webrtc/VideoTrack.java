package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * a video track and the renderers attached to it; no frame ever reaches them.
 */
public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        // Unlike WebRTC, the removed renderer is not disposed here.
        renderers.remove(renderer);
    }
}
