package com.dorderio.parent.ui.webrtc;

import com.dorderio.parent.util.Utility;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The running call (one at a time): the signalling socket to the call server, carrying
 * WebRtcBean JSON {event, data}, a peer connection to each other member of the room, the local
 * stream and the call's saved state. It is kept in static fields so that it outlives its screens:
 * the call screen, the floating window and the main screen each make a client object to reach it,
 * and the listener handed in last gets the events.
 * <p>
 * The caller sends events through onSend (call, join, offer, answer, _ice_candidate, quit); the
 * client answers the server's: the socket opening (onServerOk), call_ok (onCallOk), join {fuid}
 * (a member came in: this side makes an offer to it), offer and answer {fuid, sdp},
 * _ice_candidate {fuid, candidate}, and quit {fuid, liveCount} (a member left; liveCount members
 * are still in the room).
 */
public class AndroidWebRtcClient {

    public interface RtcListener {
        void onServerOk();

        void onCallOk();

        void onQuit(String from, int liveCount);

        void onUpdateTime(String showTime);

        void onLocalStream(MediaStream localStream);

        void onLocalDescription(SessionDescription sdp, String tuid);

        void onIceConnectionChange(String state);

        void onIceCandidate(IceCandidate candidate, String tuid);

        void onAddStream(MediaStream mediaStream, String from);

        void onRemoveStream(MediaStream mediaStream);
    }

    /** Counts the call's time once it is connected; null when no timer runs. */
    public static Thread mTimeThread;

    /**
     * All call state is static, so there is one call per process. The three-argument constructor
     * replaces the previous call's socket and factory.
     */
    private static RtcListener listener;
    private static boolean alive;
    private static WebSocketClient socket;
    private static PeerConnectionFactory factory;
    private static PeerConnectionParameters params;
    /**
     * Keeps the order in which members were met. Guarded by its own lock because signalling is
     * handled on the socket's thread while screens read the ids on the UI thread.
     */
    private static final Map<String, Peer> peers = new LinkedHashMap<String, Peer>();
    private static MediaStream localMS;
    private static MediaStream remoteMs;
    private static VideoCapturerAndroid capturer;
    private static VideoSource videoSource;
    private static VideoTrack videoTrack;
    private static VideoRenderer locVr;
    private static VideoRenderer remoteVr;
    private static VideoRenderer.Callbacks remoteRender;
    private static long startTime;

    // the call as the screens saved it
    private static String type, room, pub, sendId, groupType, usersId;
    private static int otherId, serverId, MUTE, HF;
    private static boolean isReceiver;

    /** Reaches the running call without taking its events. */
    public AndroidWebRtcClient() {
    }

    /** Reaches the running call; its events go to rtcListener from now on. */
    public AndroidWebRtcClient(RtcListener rtcListener) {
        // The last listener handed in wins; the previous one gets no more events.
        listener = rtcListener;
    }

    /** Starts a new call: opens the signalling socket to signalUrl. */
    public AndroidWebRtcClient(RtcListener rtcListener, String signalUrl, PeerConnectionParameters parameters) {
        listener = rtcListener;
        params = parameters;
        // isWebRtcAlive reports true from here until onDestroy, even if the socket never opens.
        alive = true;
        // Per-call settings go back to their defaults. type, room and the other saved fields keep
        // the last call's values until saveElement.
        usersId = null;
        MUTE = 0;
        HF = 0;
        // a member's message that came in while the last call was ending can have left its connection
        synchronized (peers) {
            for (Peer peer : peers.values()) peer.pc.close();
            peers.clear();
        }
        // The factory exists before the socket opens, because a join arriving right after opening
        // creates a Peer with it.
        factory = new PeerConnectionFactory();
        try {
            socket = new WebSocketClient(new URI(signalUrl)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // this == socket drops callbacks from a socket that a newer call has replaced,
                    // so an old room's messages never reach the new call.
                    if (this == socket && listener != null) listener.onServerOk();
                }

                @Override
                public void onMessage(String message) {
                    if (this == socket) onSignal(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Utility.DebugMsg("signalling closed: " + code + " " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    Utility.DebugError(ex);
                }
            };
            // connect does not wait. The call continues in onOpen, and a bad URL only logs and
            // makes no new socket.
            socket.connect();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public static boolean isWebRtcAlive() {
        return alive;
    }

    /** Who left the call last (a member's id, or the user's own when logged out elsewhere); nothing reads it back. */
    public static void setQuitId(String id) {
    }

    private static void onSignal(String message) {
        try {
            WebRtcBean bean = Utility.CreateGson().fromJson(message, WebRtcBean.class);
            DataBean data = bean.getData();
            String event = bean.getEvent();
            // A message without an event throws and is logged. Unknown events are ignored.
            if (event.equals("call_ok")) {
                listener.onCallOk();
            } else if (event.equals("join")) {
                // The member who came in gets an offer from this side. It then answers, so only
                // one side of each pair offers.
                Peer peer = getPeer(data.getFuid());
                peer.pc.createOffer(peer, sdpConstraints());
            } else if (event.equals("offer")) {
                Peer peer = getPeer(data.getFuid());
                // The remote offer must be set before the answer is made. The answer leaves
                // through Peer.onCreateSuccess.
                peer.pc.setRemoteDescription(peer, data.getSdp());
                peer.pc.createAnswer(peer, sdpConstraints());
            } else if (event.equals("answer")) {
                Peer peer = getPeer(data.getFuid());
                peer.pc.setRemoteDescription(peer, data.getSdp());
            } else if (event.equals("_ice_candidate")) {
                // A candidate from a member not yet known creates its connection first.
                getPeer(data.getFuid()).pc.addIceCandidate(data.getCandidate());
            } else if (event.equals("quit")) {
                Peer peer;
                synchronized (peers) {
                    // The peer is removed under the lock and closed outside it. onQuit still fires
                    // when the member was never known here.
                    peer = peers.remove(data.getFuid());
                }
                if (peer != null) {
                    peer.pc.close();
                    if (peer.stream != null) listener.onRemoveStream(peer.stream);
                }
                listener.onQuit(data.getFuid(), data.getLiveCount());
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /** Video is asked for only in a video call. */
    private static MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // "true" only when video is enabled and the call type is 视频; otherwise "false".
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(params.videoCallEnabled && "视频".equals(type))));
        return constraints;
    }

    private static Peer getPeer(String id) {
        synchronized (peers) {
            Peer peer = peers.get(id);
            if (peer == null) {
                peer = new Peer(id);
                peers.put(id, peer);
            }
            return peer;
        }
    }

    /** The ids of the members this side is connected or connecting to. */
    public List<String> getPeers() {
        synchronized (peers) {
            return new ArrayList<String>(peers.keySet());
        }
    }

    /** The connection to one member; its answers and candidates go out through the listener. */
    private static class Peer implements SdpObserver, PeerConnection.Observer {
        final String id;
        final PeerConnection pc;
        MediaStream stream;

        Peer(String id) {
            this.id = id;
            // factory is non-null only between the three-argument constructor and onDestroy. Peers
            // are created only from signals on the running call's socket.
            pc = factory.createPeerConnection(new MediaConstraints(), this);
            // Peers made before the local stream exists get it later in setUserMedia.
            if (localMS != null) pc.addStream(localMS);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The new description is applied locally, and the listener sends it to member id.
            pc.setLocalDescription(this, sdp);
            listener.onLocalDescription(sdp, id);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Utility.DebugMsg("sdp: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Utility.DebugMsg("sdp: " + error);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            listener.onIceConnectionChange(newState.name());
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            listener.onIceCandidate(candidate, id);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            stream = mediaStream;
            // remoteMs holds the last stream added by any member.
            remoteMs = mediaStream;
            // Remote video is drawn only when a render target was given. The group call passes
            // null, so nothing is drawn.
            if (mediaStream.videoTracks.size() > 0 && remoteRender != null) {
                remoteVr = new VideoRenderer(remoteRender);
                mediaStream.videoTracks.get(0).addRenderer(remoteVr);
            }
            listener.onAddStream(mediaStream, id);
        }
    }

    /**
     * Makes the local stream: the microphone, and in a video call the camera drawn into local.
     * Remote video is drawn into remote.
     */
    public void setUserMedia(Integer userId, VideoRenderer.Callbacks local, VideoRenderer.Callbacks remote) {
        remoteRender = remote;
        // There is one local stream per call, so a second call only updates remoteRender. With no
        // factory, no call is running.
        if (localMS != null || factory == null) return;
        // The stream label carries the user's id, for example 12 gives "ARDAMS12".
        localMS = factory.createLocalMediaStream("ARDAMS" + userId);
        if (params.videoCallEnabled && "视频".equals(type)) {
            MediaConstraints videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "" + params.videoWidth));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "" + params.videoHeight));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "" + params.videoFps));
            capturer = VideoCapturerAndroid.create("");
            videoSource = factory.createVideoSource(capturer, videoConstraints);
            videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            locVr = new VideoRenderer(local);
            videoTrack.addRenderer(locVr);
            localMS.addTrack(videoTrack);
        }
        localMS.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        synchronized (peers) {
            // Adds the stream to connections made before it existed.
            for (Peer peer : peers.values()) peer.pc.addStream(localMS);
        }
        listener.onLocalStream(localMS);
    }

    public void onSend(String json) {
        try {
            // Messages sent before the socket opens or after it closes are logged and dropped, not
            // queued.
            if (socket != null && socket.isOpen()) socket.send(json);
            else Utility.DebugMsg("signalling not open, not sent: " + json);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public void saveElement(String type, String room, String pub, int otherId, int serverId, String sendId,
                            int thirdId, String groupType, boolean isReceiver) {
        AndroidWebRtcClient.type = type;
        AndroidWebRtcClient.room = room;
        AndroidWebRtcClient.pub = pub;
        AndroidWebRtcClient.otherId = otherId;
        AndroidWebRtcClient.serverId = serverId;
        AndroidWebRtcClient.sendId = sendId;
        AndroidWebRtcClient.groupType = groupType;
        AndroidWebRtcClient.isReceiver = isReceiver;
    }

    /** Counts from now and tells the listener the time ("mm:ss") every second. */
    public void startTimerThread() {
        // There is only one timer per call. A second start keeps the first start time, so every
        // member's CONNECTED shows the same count.
        if (mTimeThread != null) return;
        startTime = System.currentTimeMillis();
        mTimeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // For example, 125000 ms gives 125 s, shown as "02:05".
                        long seconds = (System.currentTimeMillis() - startTime) / 1000;
                        if (listener != null)
                            listener.onUpdateTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                        // An interrupt during the sleep ends the loop through
                        // InterruptedException.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        mTimeThread.start();
    }

    public void timeInterrupt() {
        if (mTimeThread != null) {
            mTimeThread.interrupt();
            // Clearing the field lets a later startTimerThread begin a fresh count.
            mTimeThread = null;
        }
    }

    public void switchCamera() {
        if (capturer != null) capturer.switchCamera(null);
    }

    public void onPause() {
        if (videoSource != null) videoSource.stop();
    }

    public void onResume() {
        if (videoSource != null) videoSource.restart();
    }

    /** Ends the call: closes every connection and the socket. */
    public void onDestroy() {
        // Connections and the video source are closed before the factory that made them is
        // disposed.
        timeInterrupt();
        synchronized (peers) {
            for (Peer peer : peers.values()) peer.pc.close();
            peers.clear();
        }
        if (videoSource != null) videoSource.dispose();
        if (socket != null) socket.close();
        if (factory != null) factory.dispose();
        socket = null;
        factory = null;
        localMS = null;
        remoteMs = null;
        capturer = null;
        videoSource = null;
        videoTrack = null;
        locVr = null;
        remoteVr = null;
        remoteRender = null;
        // From here isWebRtcAlive reports false until a new call is started.
        alive = false;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        AndroidWebRtcClient.type = type;
    }

    public String getRoom() {
        return room;
    }

    public String getPub() {
        return pub;
    }

    public String getSendId() {
        return sendId;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        AndroidWebRtcClient.usersId = usersId;
    }

    public int getOtherId() {
        return otherId;
    }

    public int getServerId() {
        return serverId;
    }

    public boolean isIsReceiver() {
        return isReceiver;
    }

    public int getMUTE() {
        return MUTE;
    }

    public void setMUTE(int mute) {
        MUTE = mute;
    }

    public int getHF() {
        return HF;
    }

    public void setHF(int hf) {
        HF = hf;
    }

    public MediaStream getLocalMS() {
        return localMS;
    }

    public MediaStream getRemoteMs() {
        return remoteMs;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public VideoRenderer getLocVr() {
        return locVr;
    }

    public void setLocVr(VideoRenderer vr) {
        locVr = vr;
    }

    public VideoRenderer getRemoteVr() {
        return remoteVr;
    }

    public void setRemoteVr(VideoRenderer vr) {
        remoteVr = vr;
    }
}
