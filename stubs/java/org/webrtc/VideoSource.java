package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * the source of a video track, fed by a camera; stop and restart pause it while the screen is
 * away. No frame is produced.
 */
public class VideoSource {
    final VideoCapturerAndroid capturer;
    boolean running = true;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
    }

    public void stop() {
        running = false;
    }

    public void restart() {
        running = true;
    }

    /**
     * Only clears the flag; WebRTC's dispose also frees the native source.
     */
    public void dispose() {
        running = false;
    }
}
