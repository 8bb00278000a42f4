// Stand-in for the 巧码 video box (a device on its own Wi-Fi): TCP port 5008, takes the Gson QmBean commands that
// ui/qiaoma/QmClient writes one after another without delimiters (RegSN, Play, Control, LogOut) and answers each with
// a JSON text of the box's new state.
package com.dorderio.parent.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.s;

public class QiaomaBox {

    public final String token;
    public final String ssid;
    private final ServerSocket server;
    /** The box's state: registered user, the video, playing/paused/stopped, loop, black screen, volume. */
    public final Map<String, Object> state = new LinkedHashMap<>();
    /** Every command received, in order (for tests). */
    public final List<Map<String, Object>> commands = new ArrayList<>();

    public QiaomaBox(Map<?, ?> config, int port) throws IOException {
        token = s(config.get("token"));
        ssid = s(config.get("ssid"));
        state.putAll(map("registered", false, "status", "Stop", "loop", false, "black", false, "volume", 5));
        // Listens on the loopback address only, so just clients on this same machine can connect,
        // unlike the box itself, which is reached over its own Wi-Fi.
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Servers.thread("qiaoma-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Servers.thread("qiaoma-conn", () -> serve(socket));
                } catch (IOException ex) {
                    return;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        try (socket) {
            JsonReader reader = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reader.setLenient(true);
            OutputStream out = socket.getOutputStream();
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                JsonElement e = JsonParser.parseReader(reader);
                Map<String, Object> cmd = Store.GSON.fromJson(e, Map.class);
                Map<String, Object> reply = handle(cmd);
                out.write(Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    synchronized Map<String, Object> handle(Map<String, Object> cmd) {
        commands.add(cmd);
        String method = s(cmd.get("methodName"));
        Map<String, Object> reply = map("methodName", method, "type", cmd.get("type"));
        if (!method.equals("LogOut") && !token.equals(s(cmd.get("token"))))
            return result(reply, "1", "令牌无效，请重新扫码绑定");
        switch (method) {
            case "RegSN":
                state.putAll(map("registered", true, "name", cmd.get("name"), "className", cmd.get("className"),
                        "kinder", cmd.get("kinder"), "percen", cmd.get("percen")));
                return result(reply, "0", "注册成功：" + s(cmd.get("name")));
            case "Play":
                if (!Boolean.TRUE.equals(state.get("registered")))
                    return result(reply, "1", "请先注册");
                if (s(cmd.get("url")).isEmpty())
                    return result(reply, "1", "没有可播放的视频");
                state.putAll(map("video", cmd.get("name"), "url", cmd.get("url"), "status", "Play"));
                return result(reply, "0", "正在播放：" + s(cmd.get("url")));
            case "Control":
                return control(reply, s(cmd.get("type")));
            case "LogOut":
                state.putAll(map("registered", false, "status", "Stop", "video", null, "url", null));
                return result(reply, "0", "已注销");
            default:
                return result(reply, "1", "未知指令：" + method);
        }
    }

    private Map<String, Object> control(Map<String, Object> reply, String type) {
        if (!Boolean.TRUE.equals(state.get("registered")) || state.get("url") == null)
            return result(reply, "1", "没有正在播放的视频");
        int volume = (Integer) state.get("volume");
        switch (type) {
            case "Play":
            case "Pause":
            case "Stop":
                state.put("status", type);
                break;
            case "Loop":
            case "StopLoop":
                state.put("loop", type.equals("Loop"));
                break;
            case "Black":
            case "Cancel":
                state.put("black", type.equals("Black"));
                break;
            case "Increase":
                state.put("volume", Math.min(10, volume + 1));
                break;
            case "Reduce":
                state.put("volume", Math.max(0, volume - 1));
                break;
            default:
                return result(reply, "1", "未知控制：" + type);
        }
        return result(reply, "0", "状态：" + state.get("status") + "，循环：" + state.get("loop") + "，黑屏：" + state.get("black")
                + "，音量：" + state.get("volume"));
    }

    private Map<String, Object> result(Map<String, Object> reply, String result, String content) {
        reply.put("result", result);
        reply.put("content", content);
        reply.put("state", new LinkedHashMap<>(state));
        return reply;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
