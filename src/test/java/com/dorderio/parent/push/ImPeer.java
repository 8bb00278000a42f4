package com.dorderio.parent.push;

import com.dorderio.parent.stubs.server.ImServer;
import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another seed user's client in a test: logs in to the IM stand-in over TCP (as a PC client unless told otherwise),
 * keeps what the server pushes to it, and calls the HTTP API and the file socket with its session.
 */
public class ImPeer implements Closeable {

    public final String sessionId;
    public final int userId;
    /** The type-1 messages and the type numbers of other frames the server sent after the login. */
    public final List<Object> received = new CopyOnWriteArrayList<>();
    private final Socket socket;

    @SuppressWarnings("unchecked")
    public ImPeer(String loginName, String clientType) throws IOException {
        socket = new Socket("127.0.0.1", Servers.IM_PORT);
        // Every seed user logs in with the same password, sent as its MD5.
        write(socket.getOutputStream(), Store.map("app", "sys", "service", "login", "orgcode", "qiaoma", "loginname", loginName,
                "password", Store.md5("123456"), "clientType", clientType));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The first frame after the login is the login reply. Its element [1] holds the JSON
        // payload as UTF-8 bytes.
        Map<String, Object> ret = Store.GSON.fromJson(new String((byte[]) ImServer.readFrame(in)[1], StandardCharsets.UTF_8), Map.class);
        sessionId = Store.s(ret.get("sessionId"));
        userId = Store.i(((Map<String, Object>) ret.get("user")).get("id"));
        // Reads every later frame until readFrame gives null at end of stream. An IOException, as
        // when the socket is closed, ends the thread quietly. The list is copy-on-write because
        // this thread adds to it while the test reads it.
        Thread t = new Thread(() -> {
            try {
                Object[] f;
                while ((f = ImServer.readFrame(in)) != null)
                    received.add((Integer) f[0] == 1 ? Store.GSON.fromJson(new String((byte[]) f[1], StandardCharsets.UTF_8), Map.class) : f[0]);
            } catch (IOException ignored) {
            }
        }, "peer-" + loginName);
        // Daemon, so a peer left open does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public ImPeer(String loginName) throws IOException {
        this(loginName, "pc");
    }

    private static void write(OutputStream out, Map<String, Object> json) throws IOException {
        out.write(ImServer.frame(1, Store.GSON.toJson(json).getBytes(StandardCharsets.UTF_8)));
        out.flush();
    }

    /** POST service/module/path with the session and the given keys and values; the reply. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String module, String path, Object... kv) throws IOException {
        Map<String, Object> args = Store.map(kv);
        // Put after the caller's keys, so it replaces any "sessionId" passed in kv.
        args.put("sessionId", sessionId);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.HTTP_PORT + "/service/" + module + "/" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(Store.GSON.toJson(args).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = conn.getInputStream()) {
            return Store.GSON.fromJson(new String(is.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
    }

    /** Sends a chat file to one user over the file socket as util/im does; the server's last reply line. */
    public String sendFile(int receiverId, String fileName, String fileType, byte[] data) throws IOException {
        try (Socket s = new Socket("127.0.0.1", Servers.FILE_PORT)) {
            write(s.getOutputStream(), Store.map("app", "sys", "service", "sendFile", "sessionId", sessionId, "receiverId", receiverId,
                    "fileName", fileName, "fileSize", data.length, "fileType", fileType, "seconds", 0));
            InputStream in = s.getInputStream();
            // The server answers "ok" before it takes the bytes. Any other line returns null
            // without sending the data.
            if (!"ok".equals(line(in)))
                return null;
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
            return line(in);
        }
    }

    /**
     * Reads up to '\n' or end of stream, dropping the newline. The bytes are decoded together, so
     * multi-byte UTF-8 characters are not split. At end of stream it gives an empty string.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n')
            out.write(b);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread.
        socket.close();
    }
}
