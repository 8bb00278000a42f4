package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * makes peer connections, local streams, sources and tracks. Like the real factory it runs the
 * work of its peer connections and their observers on a signalling thread of its own.
 */
public class PeerConnectionFactory {
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();

    public PeerConnection createPeerConnection(MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
