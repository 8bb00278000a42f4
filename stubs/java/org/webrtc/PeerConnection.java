/*
 * Unlike the real engine, which gathers candidates from the device's interfaces over time and
 * reports gathering progress, this stub emits one loopback host candidate per media section at
 * once, and its signalling checks are looser, as noted below.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * the connection to one peer. It writes offers and answers as SDP text from its local tracks,
 * takes the peer's SDP and candidates (refusing text that is not a description or a candidate,
 * or a description in the wrong state), and reports the remote stream, its own candidates and the
 * ICE state to its observer on the factory's signalling thread, as the real one does. ICE counts
 * as connected once both descriptions are set and a candidate of the peer has arrived; no packet
 * is sent and nothing is rendered.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * Only three callbacks exist here; the real observer also declares signalling-state,
     * ICE-gathering, stream-removal, data-channel and renegotiation callbacks.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    private static final Random RANDOM = new Random();

    private final Executor signalingThread;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final String ufrag = token(8);
    private final String pwd = token(24);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private int remoteCandidates;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(Executor signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            return localStreams.add(stream);
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        run(new Runnable() {
            public void run() {
                List<String> kinds = new ArrayList<String>();
                if (sends("audio") || wants(constraints, "OfferToReceiveAudio")) kinds.add("audio");
                if (sends("video") || wants(constraints, "OfferToReceiveVideo")) kinds.add("video");
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(kinds)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        run(new Runnable() {
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription of an offer");
                    return;
                }
                List<String> kinds = new ArrayList<String>();
                for (String[] section : sections(remoteDescription.description)) kinds.add(section[0]);
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(kinds)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        run(new Runnable() {
            public void run() {
                String error = check(sdp, remoteDescription);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                // Candidate gathering: one host candidate for each media section.
                List<String[]> sections = sections(sdp.description);
                for (int i = 0; i < sections.size(); i++) {
                    observer.onIceCandidate(new IceCandidate(sections.get(i)[0], i,
                            "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16000)) + " typ host"));
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        run(new Runnable() {
            public void run() {
                String error = check(sdp, localDescription);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                remoteDescription = sdp;
                MediaStream stream = new MediaStream();
                for (String[] section : sections(sdp.description)) {
                    if (!section[1].startsWith("send")) continue;
                    if (section[0].equals("audio")) stream.addTrack(new AudioTrack());
                    else stream.addTrack(new VideoTrack());
                }
                sdpObserver.onSetSuccess();
                if (remoteStream == null && (stream.audioTracks.size() > 0 || stream.videoTracks.size() > 0)) {
                    remoteStream = stream;
                    observer.onAddStream(stream);
                }
                checkConnected();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are taken and counted even before any remote description is set; the real
        // connection refuses a candidate until one is.
        if (closed || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        run(new Runnable() {
            public void run() {
                remoteCandidates++;
                checkConnected();
            }
        });
        return true;
    }

    public void close() {
        closed = true;
        iceState = IceConnectionState.CLOSED;
    }

    private void run(final Runnable task) {
        signalingThread.execute(new Runnable() {
            public void run() {
                if (!closed) task.run();
            }
        });
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidates > 0) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private boolean sends(String kind) {
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                if (kind.equals("audio") ? stream.audioTracks.size() > 0 : stream.videoTracks.size() > 0) return true;
            }
        }
        return false;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
            }
        }
        return false;
    }

    /** An offer or answer for these media kinds, sending those that a local track has. */
    private String write(List<String> kinds) {
        // Each section lists one codec and the text has no DTLS fingerprint or candidate lines,
        // unlike a real description.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
        for (String kind : kinds) {
            boolean audio = kind.equals("audio");
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n");
            sdp.append("a=mid:").append(kind).append("\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
            sdp.append(sends(kind) ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        }
        return sdp.toString();
    }

    /** The media sections of an SDP text as {kind, direction}. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<String[]>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                sections.add(new String[]{line.substring(2, line.indexOf(' ')), "sendrecv"});
            } else if (!sections.isEmpty() && (line.equals("a=sendrecv") || line.equals("a=recvonly")
                    || line.equals("a=sendonly") || line.equals("a=inactive"))) {
                sections.get(sections.size() - 1)[1] = line.substring(2);
            }
        }
        return sections;
    }

    /** Why this description can't be taken, or null; other is the description of the other end. */
    private static String check(SessionDescription sdp, SessionDescription other) {
        if (sdp == null || sdp.type == null || sdp.description == null || !sdp.description.startsWith("v=0\r\n")
                || !sdp.description.contains("\r\na=ice-ufrag:") || sections(sdp.description).isEmpty()) {
            return "Failed to parse SessionDescription";
        }
        // A local offer is also taken while a remote offer is set, a state in which the real
        // connection refuses one.
        if (sdp.type != SessionDescription.Type.OFFER && (other == null || other.type != SessionDescription.Type.OFFER)) {
            return "Called in wrong state: an answer needs an offer on the other end";
        }
        return null;
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return token.toString();
    }
}
