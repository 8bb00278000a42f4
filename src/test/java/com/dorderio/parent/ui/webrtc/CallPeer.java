/*
 * Drives the far end of a call from a test: construction logs in through ImPeer for chat traffic
 * and blocks until a WebSocket to the signalling port is open. Each text frame from the server
 * goes to handle. handle records it in events, and on join, offer, answer and _ice_candidate it
 * works on a peer connection that pc creates lazily for the sending member. Offers and answers go
 * back through the Sdp observer once created, and local ICE candidates go back through the
 * connection observer. Both are sent with signal, which stamps room and fuid on each message, so
 * tests set room (and pub for chat) before any signalling.
 */
package com.dorderio.parent.ui.webrtc;

import com.dorderio.parent.push.ImPeer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The other side of a call in a test: a seed user's IM client (chat messages through the HTTP API) and its own
 * signalling socket. Like the app's client it makes an offer to a member who joins, answers offers and trades
 * candidates, on the org.webrtc stand-in with a microphone track.
 */
final class CallPeer implements Closeable {

    final ImPeer im;
    /**
     * Decimal form of the IM user id; it is the fuid on every signal and names this side's media
     * stream and audio track.
     */
    final String uid;
    /** Every signalling message the server sent to this side: {event, data}. */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /** Members this side has a connected peer connection with. */
    final List<String> connected = new CopyOnWriteArrayList<>();
    /**
     * Read at call time by signal and chat, so whatever a test assigned last is what goes out,
     * null included.
     */
    String room, pub;
    private final WebSocketClient ws;
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    /**
     * Keyed by the remote member's fuid and filled only through pc, so each member has at most one
     * connection here.
     */
    private final Map<String, PeerConnection> pcs = new ConcurrentHashMap<>();

    CallPeer(String loginName) throws Exception {
        im = new ImPeer(loginName);
        uid = "" + im.userId;
        // onMessage hands every frame to handle on the socket's own thread. Open, close and error
        // callbacks do nothing, so a dropped socket shows up only as events that never arrive.
        ws = new WebSocketClient(new URI("ws://127.0.0.1:" + Servers.SIGNAL_PORT + "/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                handle(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Waits up to five seconds. A false return becomes an IOException, so no CallPeer exists
        // without an open socket.
        if (!ws.connectBlocking(5, TimeUnit.SECONDS))
            throw new IOException("signalling not reachable");
    }

    /** Sends a signalling event of this member in the room. */
    void signal(String event, Object... kv) {
        // room and fuid go in first and the caller's pairs are merged over them with putAll, so a
        // pair named room or fuid would replace them.
        Map<String, Object> data = Store.map("room", room, "fuid", uid);
        // For example, signal("join", "pub", "p1") sends event join with data room, fuid and pub
        // p1.
        data.putAll(Store.map(kv));
        ws.send(Store.GSON.toJson(Store.map("event", event, "data", data)));
    }

    /** Sends call control as a chat message, as the app's callMsg does: to one user, or to a group with groupType. */
    Map<String, Object> chat(String contentType, String appDataType, String users, Object... receiver) throws IOException {
        CallBean cb = new CallBean();
        cb.setAppCode("rtc");
        cb.setRoom(room);
        cb.setPub(pub);
        cb.setAppDataType(appDataType);
        cb.setUsers(users);
        // Receiver pairs such as receiverId, or groupType with groupId, become top-level arguments
        // beside content (the CallBean as JSON) and contentType.
        Map<String, Object> args = Store.map(receiver);
        args.put("content", Store.GSON.toJson(cb));
        args.put("contentType", contentType);
        // Flattens the map back into alternating key and value slots for im.call; four entries
        // fill eight slots in the map's iteration order.
        Object[] kv = new Object[args.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> e : args.entrySet()) {
            kv[i++] = e.getKey();
            kv[i++] = e.getValue();
        }
        return im.call("sys", "sendChatMsg", kv);
    }

    /** The chat messages of a content type the server pushed to this side, as CallBeans. */
    List<CallBean> calls(String contentType) {
        // Rescans everything im.received holds on each call and returns a new list, so tests can
        // poll it inside waitFor. Entries that are not maps, or whose contentType differs, are
        // skipped.
        List<CallBean> list = new CopyOnWriteArrayList<>();
        for (Object o : im.received)
            if (o instanceof Map && contentType.equals(((Map<?, ?>) o).get("contentType")))
                list.add(Store.GSON.fromJson(Store.s(((Map<?, ?>) o).get("content")), CallBean.class));
        return list;
    }

    boolean got(String event) {
        // events is never cleared, so a message of that event seen at any earlier point still
        // counts.
        for (Map<String, Object> e : events)
            if (event.equals(e.get("event")))
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private void handle(String message) {
        // The frame must be a JSON object with a data object; from is the sender's fuid, which
        // picks the connection to use.
        Map<String, Object> msg = Store.GSON.fromJson(message, Map.class);
        events.add(msg);
        Map<String, Object> data = (Map<String, Object>) msg.get("data");
        String from = Store.s(data.get("fuid"));
        switch (Store.s(msg.get("event"))) {
            // A member who joins gets an offer from this side, and pc creates the connection for
            // it first.
            case "join":
                pc(from).createOffer(new Sdp(from), audio());
                break;
            case "offer":
                // The sdp arrives as a Gson map; writing it back to JSON and reading it as
                // SessionDescription converts it. The remote description is set before the answer
                // is created on the same connection.
                pc(from).setRemoteDescription(new Sdp(from), Store.GSON.fromJson(Store.GSON.toJson(data.get("sdp")), SessionDescription.class));
                pc(from).createAnswer(new Sdp(from), audio());
                break;
            case "answer":
                pc(from).setRemoteDescription(new Sdp(from), Store.GSON.fromJson(Store.GSON.toJson(data.get("sdp")), SessionDescription.class));
                break;
            case "_ice_candidate":
                // A candidate from a member with no connection yet creates one through pc before
                // the candidate is added.
                pc(from).addIceCandidate(Store.GSON.fromJson(Store.GSON.toJson(data.get("candidate")), IceCandidate.class));
                break;
            // Other events, such as call_ok and quit, are only kept in events.
            default:
        }
    }

    private static MediaConstraints audio() {
        MediaConstraints constraints = new MediaConstraints();
        // Asks for incoming audio in both the offers and the answers this side creates.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return constraints;
    }

    private PeerConnection pc(final String member) {
        // computeIfAbsent keeps one connection per member. Each new connection gets its own local
        // stream with one audio track, whose ids are built from uid.
        return pcs.computeIfAbsent(member, m -> {
            PeerConnection pc = factory.createPeerConnection(new MediaConstraints(), new PeerConnection.Observer() {
                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    // The member is appended each time the state reaches CONNECTED; tests check it
                    // only with contains.
                    if (state == PeerConnection.IceConnectionState.CONNECTED)
                        connected.add(member);
                }

                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    // Every local candidate goes to that one member, addressed by tuid.
                    signal("_ice_candidate", "tuid", member, "candidate", candidate);
                }

                @Override
                public void onAddStream(MediaStream stream) {
                }
            });
            MediaStream local = factory.createLocalMediaStream("peer" + uid);
            local.addTrack(factory.createAudioTrack("a" + uid, factory.createAudioSource(new MediaConstraints())));
            pc.addStream(local);
            return pc;
        });
    }

    /** Sends this side's offer or answer to the member once it is made. */
    private class Sdp implements SdpObserver {
        final String member;

        Sdp(String member) {
            this.member = member;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The connection is looked up by member and is always present, because an Sdp is only
            // made after pc(from). The local description is set before the description is
            // signalled, and the type's canonical form is the event name (offer or answer) that
            // handle on the far side switches on.
            pcs.get(member).setLocalDescription(this, sdp);
            signal(sdp.type.canonicalForm(), "tuid", member, "sdp", sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the signalling socket, then releases the factory's connections, then logs the IM
        // client out.
        ws.close();
        factory.dispose();
        im.close();
    }
}
