// Stand-in for the org's HTTP server: POST service/<module>/<path> with a JSON body (util/ServerHelper), the TaskMsgUpload /
// TaskMsgDownload file forms, and the few web pages the app opens under server_url.
package com.dorderio.parent.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.s;

public class HttpApi {

    /** One service call: its JSON arguments and the caller's user (null for the open calls). */
    public static class Req {
        public final Map<String, Object> args;
        public final Map<String, Object> user;
        public final int uid;

        Req(Map<String, Object> args, Map<String, Object> user) {
            this.args = args;
            this.user = user;
            this.uid = user == null ? 0 : i(user.get("id"));
        }

        public Object get(String key) {
            return args.get(key);
        }

        public String str(String key) {
            return s(args.get(key));
        }

        public int num(String key) {
            return i(args.get(key));
        }

        public List<Integer> ids(String key) {
            return Store.ids(args.get(key));
        }

        public boolean has(String key) {
            return args.get(key) != null && !s(args.get(key)).isEmpty();
        }
    }

    public interface Handler {
        Map<String, Object> handle(Req r) throws Exception;
    }

    private final Store store;
    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();

    public HttpApi(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-api");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/service/", this::service);
        server.createContext("/TaskMsgUpload", this::upload);
        server.createContext("/TaskMsgDownload", this::download);
        server.createContext("/app/", ex -> Pages.serve(store, ex));
        OrgService.register(this, store);
        MsgService.register(this, store);
        TaskmsgService.register(this, store);
        AppServices.register(this, store);
        server.start();
    }

    /** Registers a handler for (module, path); callers must be logged in. */
    public void on(String module, String path, Handler h) {
        handlers.put(module + "/" + path, h);
    }

    /** Registers a handler that answers without a session. */
    public void onOpen(String module, String path, Handler h) {
        on(module, path, h);
        open.put(module + "/" + path, true);
    }

    public static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "0");
        m.putAll(Store.map(kv));
        return m;
    }

    public static Map<String, Object> fail(String message) {
        return Store.map("code", "1", "message", message);
    }

    @SuppressWarnings("unchecked")
    private void service(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/service/".length());
        Map<String, Object> reply;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            Map<String, Object> args = body.isEmpty() ? new HashMap<>() : Store.GSON.fromJson(body, Map.class);
            args.putAll(query(ex.getRequestURI().getRawQuery()));
            Handler h = handlers.get(key);
            if (h == null) {
                reply = Store.map("code", "404", "message", "没有该服务：" + key);
            } else {
                synchronized (store) {
                    Store.Session session = store.session(s(args.get("sessionId")));
                    if (session == null && !open.containsKey(key))
                        reply = Store.map("code", "401", "message", "会话已失效，请重新登录");
                    else
                        reply = h.handle(new Req(args, session == null ? null : store.user(session.userId)));
                }
            }
        } catch (Exception e) {
            reply = Store.map("code", "500", "message", "服务器错误：" + e);
        }
        send(ex, 200, "application/json; charset=UTF-8", Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** POST TaskMsgUpload?sessionId=&appCode=&appDataId=&retainExt=&fileName=, the body is the file. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] data = readAll(ex.getRequestBody());
        Map<String, Object> reply;
        synchronized (store) {
            Store.Session session = store.session(q.get("sessionId"));
            if (session == null) {
                reply = Store.map("code", "401", "message", "会话已失效，请重新登录");
            } else {
                String name = s(q.get("fileName"));
                String code = Store.guid();
                if ("true".equals(q.get("retainExt")) && name.contains("."))
                    code += name.substring(name.lastIndexOf('.'));
                Store.FileRec f = store.saveFile(code, name, q.get("appCode"), i(q.get("appDataId")), session.userId, data);
                reply = ok("fileId", f.id, "fileCode", f.code, "fileName", f.name, "fileSize", data.length);
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** GET TaskMsgDownload?fileCode=&sessionId=[&thumbnail=true]: the file, or its thumbnail when it is an image; banners need no session. */
    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Store.FileRec f;
        synchronized (store) {
            f = store.file(i(q.get("fileId")), q.get("fileCode"));
            if (store.session(q.get("sessionId")) == null && (f == null || !"sys.banner".equals(f.appCode))) {
                send(ex, 403, "text/plain; charset=UTF-8", "会话已失效".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (f == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean thumb = "true".equals(q.get("thumbnail")) && f.thumb != null;
        send(ex, 200, thumb ? "image/jpeg" : "application/octet-stream", thumb ? f.thumb : f.data);
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
