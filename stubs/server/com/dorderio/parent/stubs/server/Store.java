// Stand-in for the org servers' database: the seed data (seed.json) and everything the requests add, kept in memory.
package com.dorderio.parent.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

/** All state of the stand-ins; every access holds the store's lock. */
public class Store {

    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** A logged-in session: created by the IM login, ended by quit or a login elsewhere. */
    public static class Session {
        public final String id;
        public final int userId;
        public final String clientType;
        public ImServer.Conn conn;

        Session(String id, int userId, String clientType) {
            this.id = id;
            this.userId = userId;
            this.clientType = clientType;
        }

        public boolean isPhone() {
            return clientType == null || clientType.toLowerCase().contains("phone") || clientType.toLowerCase().contains("android");
        }
    }

    /** A stored file: chat file, attachment or net-disk file version. */
    public static class FileRec {
        public int id;
        public String code;
        public String name;
        public String appCode;
        public int appDataId;
        public int uploaderId;
        public Date time = new Date();
        public byte[] data;
        public byte[] thumb;
        public int width;
        public int height;
    }

    public final Map<String, Object> seed;
    public final TreeMap<Integer, Map<String, Object>> orgs = new TreeMap<>();
    public final TreeMap<Integer, Map<String, Object>> deps = new TreeMap<>();
    public final TreeMap<Integer, Map<String, Object>> users = new TreeMap<>();
    public final TreeMap<Integer, Map<String, Object>> roles = new TreeMap<>();
    public final TreeMap<Integer, Map<String, Object>> groups = new TreeMap<>();
    /** Stored chat, file and app messages by server id (one sequence). */
    public final TreeMap<Integer, Map<String, Object>> msgs = new TreeMap<>();
    /** Per user: ids of messages not yet confirmed by receiveMsg. */
    public final Map<Integer, TreeSet<Integer>> pending = new HashMap<>();
    /** Per user: the largest message id reported read (readMsg). */
    public final Map<Integer, Integer> lastRead = new HashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final TreeMap<Integer, FileRec> files = new TreeMap<>();
    public final Map<String, FileRec> filesByCode = new HashMap<>();
    /** Pairs of friends, each as "small,big". */
    public final Set<String> friends = new LinkedHashSet<>();
    /** Per user: ids of groups kept in their contacts (favorite). */
    public final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    /** Generic tables of the other modules (notices, tasks, taskmsgs, net disk, ...), each by id. */
    public final Map<String, TreeMap<Integer, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Integer> seqs = new HashMap<>();
    public ImServer im;

    public Store(InputStream seedJson) {
        seed = GSON.fromJson(new InputStreamReader(seedJson, StandardCharsets.UTF_8), new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
        index(orgs, "orgs");
        index(deps, "deps");
        index(users, "users");
        index(roles, "roles");
        index(groups, "groups");
        for (Map<String, Object> g : groups.values()) {
            if ("user".equals(g.get("type")))
                for (int uid : ids(g.get("users")))
                    favorites(uid).add(i(g.get("id")));
        }
        for (Object pair : list(seed.get("friends"))) {
            List<Integer> p = ids(pair);
            addFriends(p.get(0), p.get(1));
        }
        for (Map<String, Object> folder : maps(seed.get("netdiskFolders")))
            table("netdiskFolder").put(i(folder.get("id")), new LinkedHashMap<>(folder));
        if (seed.get("tables") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) seed.get("tables")).entrySet())
                for (Map<String, Object> row : maps(e.getValue()))
                    table(s(e.getKey())).put(i(row.get("id")), new LinkedHashMap<>(row));
        for (Map<String, Object> t : maps(seed.get("templates")))
            table("template").put(i(t.get("id")), t);
        for (Map<String, Object> f : maps(seed.get("files")))
            saveFile(s(f.get("code")), s(f.get("name")), s(f.get("app_code")), 0, 0, java.util.Base64.getDecoder().decode(s(f.get("data"))));
    }

    private void index(Map<Integer, Map<String, Object>> target, String key) {
        for (Map<String, Object> m : maps(seed.get(key)))
            target.put(i(m.get("id")), m);
    }

    // ------------------------------------------------------------ values

    public static int i(Object o) {
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).intValue();
        String s = o.toString().trim();
        if (s.isEmpty())
            return 0;
        return (int) Double.parseDouble(s);
    }

    public static long l(Object o) {
        if (o instanceof Number)
            return ((Number) o).longValue();
        return o == null || o.toString().trim().isEmpty() ? 0 : (long) Double.parseDouble(o.toString().trim());
    }

    public static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    /** A list from a JSON array, a Java array, a comma list or one value. */
    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) {
        List<Object> result = new ArrayList<>();
        if (o == null)
            return result;
        if (o instanceof Collection)
            result.addAll((Collection<Object>) o);
        else if (o instanceof Object[])
            result.addAll(java.util.Arrays.asList((Object[]) o));
        else if (o instanceof int[])
            for (int v : (int[]) o)
                result.add(v);
        else if (o instanceof String) {
            String text = ((String) o).trim();
            if (text.startsWith("["))
                return list(GSON.fromJson(text, List.class));
            for (String part : text.split("[,;]"))
                if (!part.trim().isEmpty())
                    result.add(part.trim());
        } else
            result.add(o);
        return result;
    }

    /** Ids from a list, comma list or one value; maps give their "id". */
    @SuppressWarnings("unchecked")
    public static List<Integer> ids(Object o) {
        List<Integer> result = new ArrayList<>();
        for (Object item : list(o)) {
            Object v = item instanceof Map ? ((Map<String, Object>) item).get("id") : item;
            if (v != null && !s(v).trim().isEmpty())
                result.add(i(v));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list(o))
            result.add((Map<String, Object>) item);
        return result;
    }

    public static String join(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values)
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        return sb.toString();
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    public static String now() {
        return format(new Date());
    }

    public static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    public static String guid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ------------------------------------------------------------ ids and tables

    public synchronized int nextId(String seq) {
        Integer cur = seqs.get(seq);
        if (cur == null) {
            cur = 0;
            for (Map<Integer, ?> m : seqSources(seq))
                if (!m.isEmpty())
                    cur = Math.max(cur, ((TreeMap<Integer, ?>) m).lastKey());
        }
        seqs.put(seq, cur + 1);
        return cur + 1;
    }

    private List<Map<Integer, ?>> seqSources(String seq) {
        List<Map<Integer, ?>> list = new ArrayList<>();
        switch (seq) {
            case "user": list.add(users); break;
            case "group": list.add(groups); break;
            case "msg": list.add(msgs); break;
            case "file": list.add(files); break;
            default: list.add(table(seq));
        }
        return list;
    }

    public synchronized TreeMap<Integer, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    /** Adds a row with a new id to a table and returns it. */
    public synchronized Map<String, Object> insert(String name, Map<String, Object> row) {
        int id = nextId(name);
        row.put("id", id);
        table(name).put(id, row);
        return row;
    }

    // ------------------------------------------------------------ users and org

    public Map<String, Object> user(int id) {
        return users.get(id);
    }

    public Map<String, Object> orgOf(Map<String, Object> user) {
        return orgs.get(i(user.get("org_id")));
    }

    public String name(int userId) {
        Map<String, Object> u = users.get(userId);
        return u == null ? "" : s(u.get("name"));
    }

    public Map<String, Object> findUser(String orgCode, String loginName, String mobile) {
        for (Map<String, Object> u : users.values()) {
            if (orgCode != null && !orgCode.isEmpty()) {
                Map<String, Object> org = orgOf(u);
                if (org != null && orgCode.equalsIgnoreCase(s(org.get("code"))) && s(loginName).equalsIgnoreCase(s(u.get("loginname"))))
                    return u;
            } else if (mobile != null && !mobile.isEmpty() && mobile.equals(s(u.get("mobile"))))
                return u;
        }
        return null;
    }

    public List<Integer> depUsers(int depId) {
        List<Integer> result = new ArrayList<>();
        for (Map<String, Object> u : users.values())
            if (ids(u.get("deps")).contains(depId))
                result.add(i(u.get("id")));
        return result;
    }

    public List<Integer> subDeps(int depId) {
        List<Integer> result = new ArrayList<>();
        for (Map<String, Object> d : deps.values())
            if (i(d.get("parent_id")) == depId)
                result.add(i(d.get("id")));
        return result;
    }

    public String depName(Map<String, Object> user) {
        List<Integer> d = ids(user.get("deps"));
        return d.isEmpty() || deps.get(d.get(0)) == null ? "" : s(deps.get(d.get(0)).get("name"));
    }

    /** The user as user/get and the org structure give it (no password). */
    public Map<String, Object> userView(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : new String[]{"id", "name", "code", "sex", "post", "mobile", "email", "tel_short", "tel_work",
                "tel_home", "tel_other", "motto"})
            v.put(key, u.get(key) == null ? (key.equals("sex") ? 0 : "") : u.get(key));
        v.put("user_code", v.get("code"));
        v.put("head_id", i(u.get("head_id")));
        v.put("deps", ids(u.get("deps")));
        List<Integer> d = ids(u.get("deps"));
        v.put("dep_id", d.isEmpty() ? 0 : d.get(0));
        v.put("dep_name", depName(u));
        Map<String, Object> org = orgOf(u);
        v.put("org_name", org == null ? "" : org.get("name"));
        return v;
    }

    public boolean areFriends(int a, int b) {
        return friends.contains(Math.min(a, b) + "," + Math.max(a, b));
    }

    public void addFriends(int a, int b) {
        friends.add(Math.min(a, b) + "," + Math.max(a, b));
    }

    public Set<Integer> favorites(int userId) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    /** 0 offline, 1 computer, 2 phone, 3 both. */
    public synchronized int onlineStatus(int userId) {
        int status = 0;
        for (Session s : sessions.values())
            if (s.userId == userId && s.conn != null && s.conn.isOpen())
                status |= s.isPhone() ? 2 : 1;
        return status;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    // ------------------------------------------------------------ messages

    /** Receivers of a chat: the other user, or the members of the group less the sender; null when there is no such group. */
    public List<Integer> chatReceivers(int senderId, Object receiverId, String groupType, int groupId) {
        List<Integer> result = new ArrayList<>();
        if (groupType == null || groupType.isEmpty()) {
            if (users.containsKey(i(receiverId)))
                result.add(i(receiverId));
            return result.isEmpty() ? null : result;
        }
        List<Integer> members = groupMembers(groupType, groupId);
        if (members == null)
            return null;
        for (Integer uid : members)
            if (uid != senderId && !result.contains(uid))
                result.add(uid);
        return result;
    }

    public List<Integer> groupMembers(String groupType, int groupId) {
        if ("dep".equals(groupType))
            return deps.containsKey(groupId) ? depUsers(groupId) : null;
        if ("role".equals(groupType))
            return roles.containsKey(groupId) ? ids(roles.get(groupId).get("users")) : null;
        Map<String, Object> g = groups.get(groupId);
        return g == null ? null : ids(g.get("users"));
    }

    public String groupName(String groupType, int groupId) {
        Map<String, Object> g = "dep".equals(groupType) ? deps.get(groupId) : "role".equals(groupType) ? roles.get(groupId) : groups.get(groupId);
        return g == null ? "" : s(g.get("name"));
    }

    /** A new message of the given type from the sender, with the sender fields the client reads. */
    public synchronized Map<String, Object> newMsg(String type, int senderId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("id", nextId("msg"));
        m.put("senderId", senderId);
        Map<String, Object> u = users.get(senderId);
        if (u != null) {
            m.put("senderName", u.get("name"));
            m.put("senderSex", i(u.get("sex")));
            m.put("senderHeadId", i(u.get("head_id")));
        }
        m.put("sendtime", now());
        return m;
    }

    /** Keeps the message for each receiver until receiveMsg and pushes it to their open IM connections. */
    public synchronized void deliver(Map<String, Object> msg, Collection<Integer> receivers) {
        msg.put("_receivers", new ArrayList<>(receivers));
        msgs.put(i(msg.get("id")), msg);
        for (Integer uid : receivers)
            pending.computeIfAbsent(uid, k -> new TreeSet<>()).add(i(msg.get("id")));
        if (im != null)
            for (Integer uid : receivers)
                im.pushTo(uid, wire(msg));
    }

    /** The message as sent to clients (without the store's own keys). */
    public static Map<String, Object> wire(Map<String, Object> msg) {
        Map<String, Object> copy = new LinkedHashMap<>(msg);
        copy.keySet().removeIf(k -> k.startsWith("_"));
        return copy;
    }

    /** An app message (appMsg) to the receivers; content is a text or a map. */
    public Map<String, Object> appMsg(Collection<Integer> receivers, int senderId, String appCode, String appDataType, int appDataId,
                                      String message, Object content) {
        Map<String, Object> m = newMsg("appMsg", senderId);
        m.put("receiversId", join(receivers));
        m.put("appCode", appCode);
        m.put("appDataType", appDataType);
        m.put("appDataId", appDataId);
        m.put("message", message == null ? "" : message);
        m.put("content", content == null ? "" : content);
        deliver(m, receivers);
        return m;
    }

    // ------------------------------------------------------------ files

    public synchronized FileRec saveFile(String code, String name, String appCode, int appDataId, int uploaderId, byte[] data) {
        FileRec f = new FileRec();
        f.id = nextId("file");
        f.code = code == null || code.isEmpty() ? guid() : code;
        f.name = name;
        f.appCode = appCode;
        f.appDataId = appDataId;
        f.uploaderId = uploaderId;
        f.data = data;
        makeThumb(f);
        files.put(f.id, f);
        filesByCode.put(f.code, f);
        return f;
    }

    public synchronized FileRec file(int id, String code) {
        if (code != null && !code.isEmpty() && filesByCode.containsKey(code))
            return filesByCode.get(code);
        return files.get(id);
    }

    public synchronized void deleteFile(FileRec f) {
        files.remove(f.id);
        filesByCode.remove(f.code);
    }

    /** Images get their size and a thumbnail of at most 200 px; other files have none. */
    private static void makeThumb(FileRec f) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.data));
            if (img == null)
                return;
            f.width = img.getWidth();
            f.height = img.getHeight();
            double scale = Math.min(1.0, 200.0 / Math.max(f.width, f.height));
            int w = Math.max(1, (int) (f.width * scale)), h = Math.max(1, (int) (f.height * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            f.thumb = out.toByteArray();
        } catch (Exception ex) {
            f.thumb = null;
        }
    }
}
