// Starts the stand-ins for the org's servers on 127.0.0.1 (the ports of res/values/config.xml): the HTTP API (8180), the IM
// server (8181), the file sockets (8182), call signalling (8183), the 巧码 video box (5008) and GreenMail (SMTP 3025,
// IMAP 3143), all from seed.json beside this file. Tests and the start command run them in the app's JVM; main runs them alone.
package com.dorderio.parent.stubs.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.s;

public class Servers {

    public static final int HTTP_PORT = 8180, IM_PORT = 8181, FILE_PORT = 8182, SIGNAL_PORT = 8183, QIAOMA_PORT = 5008,
            SMTP_PORT = 3025, IMAP_PORT = 3143;
    public static final String MAIL_DOMAIN = "qiaoma.local";

    private static Servers current;

    private final Store store;
    private HttpApi http;
    private ImServer im;
    private FileServer files;
    private SignalServer signal;
    private QiaomaBox box;
    private GreenMail mail;

    private Servers(Store store) throws Exception {
        this.store = store;
        try {
            mail = new GreenMail(new ServerSetup[]{new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"),
                    new ServerSetup(IMAP_PORT, "127.0.0.1", "imap")});
            mail.start();
            for (Map<String, Object> u : store.users.values())
                if (!s(u.get("email")).isEmpty())
                    mail.setUser(s(u.get("email")), s(u.get("email")), s(u.get("password")));
            im = new ImServer(store, IM_PORT);
            files = new FileServer(store, FILE_PORT);
            http = new HttpApi(store, HTTP_PORT);
            signal = new SignalServer(SIGNAL_PORT);
            box = new QiaomaBox((Map<?, ?>) store.seed.get("qiaomaBox"), QIAOMA_PORT);
        } catch (Exception ex) {
            stop();
            throw ex;
        }
    }

    /** Starts every stand-in with fresh state from the seed; one that is running in this JVM is stopped first. */
    public static synchronized Servers start() {
        if (current != null)
            current.stop();
        System.setProperty("java.awt.headless", "true");
        try (InputStream seed = openSeed()) {
            current = new Servers(new Store(seed));
            return current;
        } catch (Exception ex) {
            throw new IllegalStateException("服务器替身启动失败：" + ex, ex);
        }
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = Servers.class.getResourceAsStream("seed.json");
        if (in != null)
            return in;
        String path = System.getProperty("stubs.seed", "stubs/server/com/dorderio/parent/stubs/server/seed.json");
        return new FileInputStream(path);
    }

    public synchronized void stop() {
        if (box != null)
            box.stop();
        try {
            if (signal != null)
                signal.stop(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (http != null)
            http.stop();
        if (files != null)
            files.stop();
        if (im != null)
            im.stop();
        if (mail != null)
            mail.stop();
        synchronized (Servers.class) {
            if (current == this)
                current = null;
        }
    }

    // ------------------------------------------------------------ what tests read

    public Store store() {
        return store;
    }

    /** The logged-in sessions (IM logins not yet ended). */
    public List<Store.Session> sessions() {
        synchronized (store) {
            return new ArrayList<>(store.sessions.values());
        }
    }

    /** Every stored chat, file and app message, as clients get them, in id order. */
    public List<Map<String, Object>> messages() {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> m : store.msgs.values())
                list.add(Store.wire(m));
        }
        return list;
    }

    /** A seed or registered user by login name. */
    public Map<String, Object> user(String loginName) {
        synchronized (store) {
            for (Map<String, Object> u : store.users.values())
                if (loginName.equals(u.get("loginname")))
                    return u;
        }
        return null;
    }

    /** Opens a web session for a seed user, with no IM connection: a test acts through it as a second user over HTTP. */
    public String openSession(String loginName) {
        synchronized (store) {
            Store.Session session = new Store.Session(Store.guid(), i(user(loginName).get("id")), "web");
            store.sessions.put(session.id, session);
            return session.id;
        }
    }

    /** Keeps a net-disk file as the user's upload would (look 0 personal, 1 public); the file's row. */
    public Map<String, Object> diskUpload(String loginName, int look, int folderId, String name, byte[] data) {
        synchronized (store) {
            Map<String, Object> res = AppServices.diskStore(store, i(user(loginName).get("id")), look == 1 ? "public/uploadFile" : "personal/uploadFile",
                    Store.map("folderId", folderId, "fileName", name, "fileCode", ""), data);
            return store.table("netdiskFile").get(i(res.get("fileId")));
        }
    }

    public ImServer im() {
        return im;
    }

    public SignalServer signal() {
        return signal;
    }

    public QiaomaBox qiaomaBox() {
        return box;
    }

    public GreenMail mail() {
        return mail;
    }

    // ------------------------------------------------------------ shared helpers

    /** The user's mail account on GreenMail, as ui.mail.MailAccount reads it. */
    static Map<String, Object> mailAccount(Map<String, Object> user) {
        return Store.map("id", i(user.get("id")), "org_id", i(user.get("org_id")), "user_id", i(user.get("id")), "provider", MAIL_DOMAIN,
                "account", s(user.get("email")), "password", s(user.get("password")), "receive_protocol", "imap",
                "receive_server", "127.0.0.1", "receive_port", IMAP_PORT + "", "receive_ssl", 0, "send_server", "127.0.0.1",
                "send_port", SMTP_PORT + "", "send_auth", 1, "is_default", 1, "createtime", Store.now());
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        Servers servers = start();
        System.out.println("HTTP http://127.0.0.1:" + HTTP_PORT + "/  IM " + IM_PORT + "  files " + FILE_PORT + "  signal ws://127.0.0.1:"
                + SIGNAL_PORT + "/  巧码 " + QIAOMA_PORT + "  SMTP " + SMTP_PORT + "  IMAP " + IMAP_PORT);
        for (Map<String, Object> u : servers.store.users.values())
            System.out.println("  " + servers.store.orgOf(u).get("code") + " / " + u.get("loginname") + " / " + u.get("password")
                    + "  " + u.get("name") + "  " + u.get("email"));
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        Thread.currentThread().join();
    }
}
