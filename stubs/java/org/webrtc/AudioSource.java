package org.webrtc;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * the microphone source of an audio track; it records nothing.
 */
public class AudioSource {
}
