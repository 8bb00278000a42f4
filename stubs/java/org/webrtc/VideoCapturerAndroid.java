package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * the camera a video source reads. No camera is opened; it only keeps which one is in use.
 */
public class VideoCapturerAndroid {
    boolean frontFacing = true;

    /** deviceName "" takes the default (front) camera. */
    public static VideoCapturerAndroid create(String deviceName) {
        VideoCapturerAndroid capturer = new VideoCapturerAndroid();
        capturer.frontFacing = deviceName == null || deviceName.isEmpty() || deviceName.contains("front");
        return capturer;
    }

    /** Turns to the other camera, then runs onDone (may be null). */
    public boolean switchCamera(Runnable onDone) {
        frontFacing = !frontFacing;
        if (onDone != null) onDone.run();
        return true;
    }
}
