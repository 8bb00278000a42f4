package com.dorderio.parent.ui.webrtc;

/**
 * What a call asks of the media engine: video or voice only, the camera size and rate, and the
 * codecs and bitrates.
 */
public class PeerConnectionParameters {
    /**
     * All fields are final; to change the settings, build a new instance.
     */
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                                    int videoFps, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                    int audioStartBitrate, String audioCodec, boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
    }
}
