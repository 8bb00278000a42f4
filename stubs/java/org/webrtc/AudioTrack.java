package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * an audio track (mute switches it off); it plays nothing.
 */
public class AudioTrack extends MediaStreamTrack {
}
