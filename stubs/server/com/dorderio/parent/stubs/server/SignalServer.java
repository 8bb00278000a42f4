// Stand-in for the call signalling server (WebSocket): rooms of call members, relaying the {event, data} messages that
// ui/webrtc/AndroidWebRtcClient and TaskmsgActivity's checkRoom send (call, join, offer, answer, _ice_candidate, quit).
package com.dorderio.parent.stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.s;

public class SignalServer extends WebSocketServer {

    /** Rooms by id: each member's connection and user id. */
    private final Map<String, Map<WebSocket, String>> rooms = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    public SignalServer(int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
        if (failure != null)
            throw failure;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    // Locks rooms, not the server: WebSocketServer.stop holds the server's lock while it waits for its thread, which
    // would wait here for a closing connection and keep the port bound past stop.
    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (rooms) {
            handle(conn, message);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(WebSocket conn, String message) {
        Map<String, Object> msg = Store.GSON.fromJson(message, Map.class);
        String event = s(msg.get("event"));
        Map<String, Object> data = msg.get("data") instanceof Map ? (Map<String, Object>) msg.get("data") : new LinkedHashMap<>();
        String room = s(data.get("room"));
        Map<WebSocket, String> members = rooms.get(room);
        switch (event) {
            case "call":
                rooms.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(conn, s(data.get("fuid")));
                send(conn, "call_ok", map("room", room));
                break;
            case "join":
                if (members == null || members.isEmpty()) {
                    send(conn, "quit", map("room", room, "fuid", "", "liveCount", 0));
                    break;
                }
                for (WebSocket other : members.keySet())
                    send(other, "join", map("room", room, "fuid", s(data.get("fuid")), "pub", data.get("pub")));
                members.put(conn, s(data.get("fuid")));
                break;
            case "offer":
            case "answer":
            case "_ice_candidate":
                if (members != null)
                    for (Map.Entry<WebSocket, String> e : members.entrySet())
                        if (e.getKey() != conn && (!data.containsKey("tuid") || e.getValue().equals(s(data.get("tuid")))))
                            send(e.getKey(), event, data);
                break;
            case "quit":
                leave(conn, room);
                break;
            case "checkRoom":
                send(conn, "roomStatus", map("room", room, "status", members == null || members.isEmpty() ? "dead" : "alive",
                        "liveCount", members == null ? 0 : members.size()));
                break;
            default:
                send(conn, "error", map("message", "unknown event " + event));
        }
    }

    /** The member leaves the room; the others get quit {fuid, liveCount}. */
    private void leave(WebSocket conn, String room) {
        Map<WebSocket, String> members = rooms.get(room);
        if (members == null || !members.containsKey(conn))
            return;
        String fuid = members.remove(conn);
        for (WebSocket other : members.keySet())
            send(other, "quit", map("room", room, "fuid", fuid, "liveCount", members.size()));
        if (members.isEmpty())
            rooms.remove(room);
    }

    private static void send(WebSocket conn, String event, Object data) {
        if (conn.isOpen())
            conn.send(Store.GSON.toJson(map("event", event, "data", data)));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            for (String room : new ArrayList<>(rooms.keySet()))
                leave(conn, room);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    /** Room ids with their members' user ids (for tests). */
    public Map<String, List<String>> rooms() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        synchronized (rooms) {
            for (Map.Entry<String, Map<WebSocket, String>> e : rooms.entrySet())
                result.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        }
        return result;
    }
}
