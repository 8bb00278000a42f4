// Stand-in for the org's IM (push) server: TCP frames as push/PushReader reads them (type byte, 24-bit length, UTF-8 JSON),
// login checked against the users, heartbeats, pushed chat/file/app messages, forced logout and quit.
package com.dorderio.parent.stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.s;

public class ImServer {

    /** One client connection. */
    public class Conn {
        final Socket socket;
        final OutputStream out;
        Store.Session session;
        long lastHeartbeat;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public boolean isOpen() {
            return !socket.isClosed();
        }

        /** When the client's last heartbeat came (ms), 0 before the first. */
        public long lastHeartbeat() {
            return lastHeartbeat;
        }

        public synchronized void send(int type, String json) {
            try {
                out.write(frame(type, json == null ? null : json.getBytes(StandardCharsets.UTF_8)));
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Store store;
    private final ServerSocket server;
    private final List<Conn> conns = new ArrayList<>();

    public ImServer(Store store, int port) throws IOException {
        this.store = store;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        store.im = this;
        Servers.thread("im-accept", this::accept);
    }

    public static byte[] frame(int type, byte[] body) {
        int size = body == null ? 0 : body.length;
        byte[] f = new byte[4 + size];
        f[0] = (byte) type;
        f[1] = (byte) (size >>> 16);
        f[2] = (byte) (size >>> 8);
        f[3] = (byte) size;
        if (size > 0)
            System.arraycopy(body, 0, f, 4, size);
        return f;
    }

    /** Reads one whole frame: {type, body}; null at the end of the stream. */
    public static Object[] readFrame(DataInputStream in) throws IOException {
        int type = in.read();
        if (type < 0)
            return null;
        int size = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        byte[] body = new byte[size];
        in.readFully(body);
        return new Object[]{type, body};
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Conn conn = new Conn(socket);
                synchronized (conns) {
                    conns.add(conn);
                }
                Servers.thread("im-conn", () -> read(conn));
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void read(Conn conn) {
        try {
            DataInputStream in = new DataInputStream(conn.socket.getInputStream());
            Object[] f;
            while ((f = readFrame(in)) != null) {
                int type = (Integer) f[0];
                if (type == 2) {
                    conn.lastHeartbeat = System.currentTimeMillis();
                    conn.send(2, null);
                } else if (type == 1) {
                    onRequest(conn, Store.GSON.fromJson(new String((byte[]) f[1], StandardCharsets.UTF_8), Map.class));
                }
            }
        } catch (Exception ignored) {
        } finally {
            conn.close();
            synchronized (conns) {
                conns.remove(conn);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onRequest(Conn conn, Map<String, Object> req) {
        String service = s(req.get("app")) + "/" + s(req.get("service"));
        if (service.equals("sys/login")) {
            conn.send(1, Store.GSON.toJson(login(conn, req)));
        } else if (service.equals("sys/quit")) {
            synchronized (store) {
                Store.Session session = store.session(s(req.get("sessionId")));
                if (session != null && session.conn == conn)
                    store.sessions.remove(session.id);
            }
            conn.close();
        } else {
            conn.send(1, Store.GSON.toJson(map("type", "error", "message", "不支持的请求：" + service)));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> login(Conn conn, Map<String, Object> req) {
        synchronized (store) {
            Map<String, Object> user = store.findUser(s(req.get("orgcode")), s(req.get("loginname")), s(req.get("mobile")));
            if (user == null)
                return map("type", "loginRet", "code", 11, "message", "用户不存在，请检查组织代码和用户名");
            if (!Store.md5(s(user.get("password"))).equalsIgnoreCase(s(req.get("password"))))
                return map("type", "loginRet", "code", 13, "message", "密码错误");
            Map<String, Object> ver = (Map<String, Object>) store.seed.get("clientVersion");
            if (i(req.get("checkVersion")) == 1 && ver != null && older(s(req.get("clientVersion")), s(ver.get("version"))))
                return map("type", "loginRet", "code", 10, "message", "请升级到新版本", "downAddress", ver.get("downAddress"),
                        "version", ver.get("version"), "description", ver.get("description"));
            int userId = i(user.get("id"));
            String clientType = s(req.get("clientType"));
            Store.Session session = store.session(s(req.get("sessionId")));
            if (session == null || session.userId != userId)
                session = new Store.Session(Store.guid(), userId, clientType);
            // the same user on the same kind of device elsewhere is logged out
            for (Store.Session other : new ArrayList<>(store.sessions.values())) {
                if (other != session && other.userId == userId && other.isPhone() == session.isPhone()) {
                    store.sessions.remove(other.id);
                    if (other.conn != null && other.conn != conn)
                        kick(other.conn);
                }
            }
            session.conn = conn;
            conn.session = session;
            store.sessions.put(session.id, session);

            Map<String, Object> org = store.orgOf(user);
            Map<String, Object> orgOut = new LinkedHashMap<>(org);
            orgOut.put("lastUpdateTime", Store.now());
            Map<String, Object> u = store.userView(user);
            List<Object> banners = new ArrayList<>();
            for (Map<String, Object> b : Store.maps(store.seed.get("banners")))
                if (i(b.get("org_id")) == i(user.get("org_id")))
                    banners.add(map("code", b.get("code"), "url", b.get("url")));
            Map<String, Object> ret = map("type", "loginRet", "code", 0, "message", "登录成功", "sessionId", session.id,
                    "org", orgOut, "user", u, "curServerTime", Store.now(), "banners", banners,
                    "newTaskMsgCount", TaskmsgService.newAndDoingCount(store, userId),
                    "mailAccounts", List.of(Servers.mailAccount(user)),
                    "leader", OrgService.leaders(store, user), "under", OrgService.under(store, user));
            return ret;
        }
    }

    /** Version texts compared number by number ("1.0" < "1.0.1"). */
    static boolean older(String client, String latest) {
        String[] a = client.split("\\."), b = latest.split("\\.");
        for (int k = 0; k < Math.max(a.length, b.length); k++) {
            int x = k < a.length ? i(a[k].replaceAll("\\D", "")) : 0, y = k < b.length ? i(b[k].replaceAll("\\D", "")) : 0;
            if (x != y)
                return x < y;
        }
        return false;
    }

    /** Tells a connection its user logged in elsewhere (loginOnOther), then the forced-logout frame (type 3). */
    private void kick(Conn conn) {
        conn.send(1, Store.GSON.toJson(map("type", "loginOnOther", "message", "您的账号已在别处登录", "sendtime", Store.now())));
        conn.send(3, null);
        Servers.thread("im-kick", () -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            conn.close();
        });
    }

    /** Pushes one message (type 1) to every open connection of the user. */
    public void pushTo(int userId, Map<String, Object> msg) {
        String json = Store.GSON.toJson(msg);
        for (Conn c : connsOf(userId))
            c.send(1, json);
    }

    private List<Conn> connsOf(int userId) {
        List<Conn> result = new ArrayList<>();
        synchronized (conns) {
            for (Conn c : conns)
                if (c.session != null && c.session.userId == userId && store.sessions.containsKey(c.session.id) && c.isOpen())
                    result.add(c);
        }
        return result;
    }

    /** Open connections with a logged-in session (for tests). */
    public List<Conn> connections() {
        synchronized (conns) {
            return new ArrayList<>(conns);
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : connections())
            c.close();
    }
}
