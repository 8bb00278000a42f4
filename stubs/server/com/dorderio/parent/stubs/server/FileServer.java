// Stand-in for the org's TCP file server as util/im/* speaks to it: one type-1 frame with the JSON request, then text lines
// ("ok", JSON replies) and raw bytes; a download waits for one byte from the client before the data.
package com.dorderio.parent.stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.l;
import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.s;

public class FileServer {

    private final Store store;
    private final ServerSocket server;

    public FileServer(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Servers.thread("file-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Servers.thread("file-conn", () -> serve(socket));
                } catch (IOException ex) {
                    return;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Object[] f = ImServer.readFrame(in);
            if (f == null)
                return;
            Map<String, Object> req = Store.GSON.fromJson(new String((byte[]) f[1], StandardCharsets.UTF_8), Map.class);
            String service = s(req.get("app")) + "/" + s(req.get("service"));
            Store.Session session = store.session(s(req.get("sessionId")));
            Map<String, Object> user = session == null ? null : store.user(session.userId);
            boolean upload = service.endsWith("/sendFile") || service.endsWith("/uploadAttach") || service.endsWith("/uploadFile")
                    || service.endsWith("/updateFile");
            if (user == null && !upload) {
                line(out, Store.GSON.toJson(map("code", 401, "message", "会话已失效，请重新登录")));
                return;
            }
            if (upload) {
                String refused = user == null ? "会话已失效，请重新登录" : checkUpload(service, session.userId, req);
                if (refused != null) {
                    // the net-disk uploaders read a JSON after a prefix, the others show the line itself
                    line(out, service.startsWith("netdisk/") ? "error" + Store.GSON.toJson(map("code", 1, "message", refused)) : refused);
                    return;
                }
                int uid = session.userId;
                line(out, "ok");
                byte[] data = new byte[(int) l(req.get("fileSize"))];
                in.readFully(data);
                line(out, Store.GSON.toJson(stored(service, uid, req, data)));
            } else {
                sendData(in, out, downloadData(service, session.userId, req), l(req.get("start")));
            }
        } catch (Exception ignored) {
        }
    }

    private String checkUpload(String service, int uid, Map<String, Object> req) {
        synchronized (store) {
            if (service.equals("sys/sendFile")) {
                List<Integer> receivers = store.chatReceivers(uid, req.get("receiverId"), s(req.get("groupType")), i(req.get("groupId")));
                return receivers == null ? "接收人或群组不存在" : null;
            }
            if (service.startsWith("netdisk/"))
                return AppServices.checkDiskUpload(store, uid, service, req);
            return null;
        }
    }

    /** Keeps the uploaded bytes and answers as the uploader reads it. */
    private Map<String, Object> stored(String service, int uid, Map<String, Object> req, byte[] data) {
        synchronized (store) {
            String fileName = s(req.get("fileName"));
            if (service.equals("sys/sendFile")) {
                Store.FileRec file = store.saveFile(null, fileName, "sys.chatFile", 0, uid, data);
                Map<String, Object> m = store.newMsg("fileMsg", uid);
                String groupType = s(req.get("groupType"));
                List<Integer> receivers = store.chatReceivers(uid, req.get("receiverId"), groupType, i(req.get("groupId")));
                if (groupType.isEmpty()) {
                    m.put("receiverId", i(req.get("receiverId")));
                } else {
                    m.put("groupType", groupType);
                    m.put("groupId", i(req.get("groupId")));
                    m.put("groupName", store.groupName(groupType, i(req.get("groupId"))));
                }
                m.put("receiversCount", receivers.size());
                String fileType = s(req.get("fileType"));
                m.put("content", fileName);
                m.put("contentType", fileType);
                m.put("fileName", fileName);
                m.put("fileType", fileType);
                m.put("fileSize", (long) data.length);
                m.put("seconds", i(req.get("seconds")));
                m.put("width", file.width);
                m.put("height", file.height);
                m.put("thumbnail", file.thumb != null ? 1 : 0);
                m.put("_file", file.id);
                file.appDataId = i(m.get("id"));
                store.deliver(m, receivers);
                return map("code", 0, "message", "发送成功", "msgId", m.get("id"), "receiversCount", receivers.size());
            }
            if (service.equals("sys/app/uploadAttach")) {
                String appCode = s(req.get("appCode"));
                int appDataId = i(req.get("appDataId"));
                // onlyOne: the record (appDataId) keeps one attachment; with no record yet (0) nothing is replaced
                if (Boolean.TRUE.equals(req.get("onlyOne")) && appDataId > 0)
                    for (Store.FileRec old : new java.util.ArrayList<>(store.files.values()))
                        if (appCode.equals(old.appCode) && old.appDataId == appDataId && old.uploaderId == uid)
                            store.deleteFile(old);
                Store.FileRec file = store.saveFile(s(req.get("fileCode")), fileName, appCode, appDataId, uid, data);
                if (appCode.equals("sys.userHead"))
                    store.user(uid).put("head_id", file.id);
                return map("code", 0, "message", "上传成功", "msgId", file.id);
            }
            return AppServices.diskStore(store, uid, service, req, data);
        }
    }

    /** The bytes a download asks for; a String is a refusal. */
    private Object downloadData(String service, int uid, Map<String, Object> req) {
        synchronized (store) {
            if (service.equals("sys/receiveFile")) {
                Map<String, Object> m = store.msgs.get(i(req.get("id")));
                if (m == null || m.get("_file") == null || Boolean.TRUE.equals(m.get("_revoked")))
                    return "文件不存在或已撤回";
                if (i(m.get("senderId")) != uid && !Store.ids(m.get("_receivers")).contains(uid))
                    return "没有权限下载该文件";
                Store.FileRec file = store.files.get(i(m.get("_file")));
                return i(req.get("thumbnail")) != 0 && file.thumb != null ? file.thumb : file.data;
            }
            if (service.equals("sys/app/downloadAttach")) {
                Store.FileRec file = store.file(i(req.get("fileId")), s(req.get("fileCode")));
                return file == null ? "附件不存在" : file.data;
            }
            return AppServices.diskDownload(store, uid, service, req);
        }
    }

    /** Answers {code, fileSize}, waits for the client's byte, then sends the data from start on. */
    private static void sendData(DataInputStream in, OutputStream out, Object data, long start) throws IOException {
        if (!(data instanceof byte[])) {
            line(out, Store.GSON.toJson(map("code", 1, "message", s(data))));
            return;
        }
        byte[] bytes = (byte[]) data;
        line(out, Store.GSON.toJson(map("code", 0, "message", "", "fileSize", (long) bytes.length)));
        if (in.read() < 0)
            return;
        int from = (int) Math.min(Math.max(0, start), bytes.length);
        out.write(bytes, from, bytes.length - from);
        out.flush();
    }

    private static void line(OutputStream out, String text) throws IOException {
        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
