// Stand-in for the org server's 任信 (task message) services, sys taskmsg/*: send and drafts, the boxes, the workflow
// (done, pause, restore, confirm, cancel, circulate, assign), the discussion, tags, folders and templates.
package com.dorderio.parent.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dorderio.parent.stubs.server.HttpApi.fail;
import static com.dorderio.parent.stubs.server.HttpApi.ok;
import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.ids;
import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.maps;
import static com.dorderio.parent.stubs.server.Store.s;

public class TaskmsgService {

    /** Message status: 0 in progress, 1 finished, 2 paused, 3 cancelled. Receiver status: 0 not received, 1 unread,
     * 2 read, 3 replied, 4 done, 5 paused. */
    static final String[] BUILT_IN_TAGS = {"紧急且重要", "紧急不重要", "重要不紧急", "不紧急不重要"};

    static Map<String, Object> receiver(Map<String, Object> msg, int uid) {
        for (Map<String, Object> rc : maps(msg.get("receivers")))
            if (i(rc.get("receiver_id")) == uid)
                return rc;
        return null;
    }

    static boolean visible(Map<String, Object> msg, int uid) {
        return i(msg.get("sender_id")) == uid || (!Boolean.TRUE.equals(msg.get("draft")) && receiver(msg, uid) != null);
    }

    /** Unread, or in progress for a main receiver. */
    static boolean newOrDoing(Map<String, Object> msg, int uid) {
        Map<String, Object> rc = receiver(msg, uid);
        if (rc == null || Boolean.TRUE.equals(msg.get("draft")) || Boolean.TRUE.equals(msg.get("deleted")))
            return false;
        return i(rc.get("status")) < 2 || (i(msg.get("status")) == 0 && i(rc.get("receiver_type")) == 0 && i(rc.get("status")) < 4);
    }

    public static int newAndDoingCount(Store store, int uid) {
        int n = 0;
        for (Map<String, Object> m : store.table("taskmsg").values())
            if (newOrDoing(m, uid))
                n++;
        return n;
    }

    private static boolean inBox(Store store, Map<String, Object> m, int uid, HttpApi.Req r) {
        if (Boolean.TRUE.equals(m.get("deleted")))
            return false;
        boolean draft = Boolean.TRUE.equals(m.get("draft"));
        Map<String, Object> rc = receiver(m, uid);
        int status = i(m.get("status"));
        switch (r.str("msgType")) {
            case "草稿箱": return draft && i(m.get("sender_id")) == uid;
            case "未读和在办": return newOrDoing(m, uid);
            case "接收的": return !draft && rc != null;
            case "发送的": return !draft && i(m.get("sender_id")) == uid;
            case "已办结": return !draft && visible(m, uid) && status == 1;
            case "已搁置": return !draft && visible(m, uid) && (status == 2 || (rc != null && i(rc.get("status")) == 5));
            case "已取消": return !draft && visible(m, uid) && status == 3;
            case "标签": return !draft && visible(m, uid) && tagOf(m, uid) == r.num("msgTypeId") && r.num("msgTypeId") != 0;
            case "文件夹": return !draft && visible(m, uid) && dirsOf(m, uid).contains(r.num("msgTypeId"));
            default: return !draft && visible(m, uid) && r.num("templateId") != 0 && i(m.get("template_id")) == r.num("templateId");
        }
    }

    @SuppressWarnings("unchecked")
    private static int tagOf(Map<String, Object> m, int uid) {
        return i(((Map<String, Object>) m.get("tags")).get(uid + ""));
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> dirsOf(Map<String, Object> m, int uid) {
        return ids(((Map<String, Object>) m.get("dirs")).get(uid + ""));
    }

    private static Map<String, Object> tagView(Store store, int id, int uid) {
        if (id < 0 && id >= -4) {
            String[] colors = {"#cc0000", "#f000f0", "#ff9900", "#00ddff"};
            return map("id", id, "name", BUILT_IN_TAGS[-id - 1], "color", colors[-id - 1]);
        }
        Map<String, Object> t = store.table("taskmsgTag").get(id);
        return t == null || i(t.get("user_id")) != uid ? null : map("id", id, "name", t.get("name"), "color", t.get("color"));
    }

    private static Map<String, Object> sendInfo(Store store, Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : new String[]{"id", "template_id", "sender_id", "sendtime", "require_finish_time", "actual_finish_time", "status",
                "title", "content", "voice_code", "voice_seconds", "barcode", "location_longitude", "location_latitude", "location_address",
                "allow_reply", "allow_forward", "confirm_finish", "confirmer_id", "confirm_time", "allow_circulate", "allow_assign"})
            v.put(key, m.get(key));
        v.put("sender_name", store.name(i(m.get("sender_id"))));
        v.put("is_html", "N");
        List<Map<String, Object>> rcs = maps(m.get("receivers"));
        List<String> names = new ArrayList<>();
        List<Integer> rids = new ArrayList<>();
        int received = 0, read = 0;
        for (Map<String, Object> rc : rcs) {
            names.add(store.name(i(rc.get("receiver_id"))));
            rids.add(i(rc.get("receiver_id")));
            received += i(rc.get("status")) >= 1 ? 1 : 0;
            read += i(rc.get("status")) >= 2 ? 1 : 0;
        }
        v.putAll(map("receivers_count", rcs.size(), "receive_count", received, "read_count", read, "receivers_name", String.join("、", names),
                "receivers_id", Store.join(rids), "attach_count", Store.list(m.get("attachs")).size(),
                "photo_count", Store.list(m.get("photos")).size(), "discuss_count", discussOf(store, i(m.get("id"))).size(),
                "feedback_count", discussOf(store, i(m.get("id"))).size()));
        return v;
    }

    private static List<Map<String, Object>> discussOf(Store store, int msgId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> d : store.table("taskmsgDiscuss").values())
            if (i(d.get("msg_id")) == msgId)
                list.add(d);
        return list;
    }

    private static Map<String, Object> receiverView(Store store, Map<String, Object> rc) {
        return map("receiver_id", i(rc.get("receiver_id")), "receiver_name", store.name(i(rc.get("receiver_id"))),
                "receiver_type", i(rc.get("receiver_type")), "status", i(rc.get("status")));
    }

    /** Everyone on the message but the actor: the sender and the receivers. */
    private static Set<Integer> others(Map<String, Object> m, int uid) {
        Set<Integer> set = new LinkedHashSet<>();
        set.add(i(m.get("sender_id")));
        for (Map<String, Object> rc : maps(m.get("receivers")))
            set.add(i(rc.get("receiver_id")));
        set.remove(uid);
        return set;
    }

    private static void notify(Store store, Map<String, Object> m, int from, Set<Integer> to, String type, String text) {
        if (to.isEmpty())
            return;
        Map<String, Object> content = map("title", m.get("title"), "templateId", i(m.get("template_id")));
        if (text != null)
            content.put("content", text);
        store.appMsg(to, from, "taskmsg", type, i(m.get("id")), "", content);
        for (Map<String, Object> rc : maps(m.get("receivers")))
            if (to.contains(i(rc.get("receiver_id"))) && i(rc.get("status")) == 0)
                rc.put("status", 1);
    }

    private static void addReceivers(Store store, Map<String, Object> m, Object idList, int type) {
        List<Map<String, Object>> rcs = maps(m.get("receivers"));
        for (int id : ids(idList))
            if (store.user(id) != null && receiver(m, id) == null && id != i(m.get("sender_id")))
                rcs.add(map("receiver_id", id, "receiver_type", type, "status", 0));
        m.put("receivers", rcs);
    }

    static void register(HttpApi api, Store store) {
        api.on("sys", "taskmsg/send", r -> {
            boolean send = r.num("draft") == 0;
            Map<String, Object> m = r.has("id") ? store.table("taskmsg").get(r.num("id")) : null;
            if (r.has("id") && (m == null || i(m.get("sender_id")) != r.uid || !Boolean.TRUE.equals(m.get("draft"))))
                return fail("草稿不存在");
            if (r.str("title").trim().isEmpty())
                return fail("请输入标题");
            if (send && r.ids("receiversId").isEmpty())
                return fail("请选择接收人");
            if (m == null)
                m = store.insert("taskmsg", map("sender_id", r.uid, "tags", new LinkedHashMap<>(), "dirs", new LinkedHashMap<>()));
            for (String key : new String[]{"title", "content", "require_finish_time", "voice_code", "barcode", "location_longitude",
                    "location_latitude", "location_address"})
                m.put(key, r.has(key) ? r.str(key) : null);
            for (String key : new String[]{"template_id", "voice_seconds", "allow_reply", "allow_forward", "allow_circulate", "allow_assign", "confirm_finish"})
                m.put(key, r.num(key));
            m.put("attachs", Store.list(r.get("attachs")));
            m.put("photos", Store.list(r.get("photos")));
            m.put("data", r.get("data") instanceof Map ? r.get("data") : new LinkedHashMap<>());
            m.put("receivers", new ArrayList<>());
            addReceivers(store, m, r.get("receiversId"), 0);
            addReceivers(store, m, r.get("ccId"), 1);
            addReceivers(store, m, r.get("bccId"), 2);
            m.put("status", 0);
            m.put("draft", !send);
            m.put("sendtime", Store.now());
            if (send)
                notify(store, m, r.uid, others(m, r.uid), "send", r.str("content"));
            return ok("id", m.get("id"), "msgId", m.get("id"));
        });

        api.on("sys", "taskmsg/getList", r -> {
            List<Object> list = new ArrayList<>();
            String key = r.str("keyword");
            for (Map<String, Object> m : store.table("taskmsg").descendingMap().values()) {
                if (!inBox(store, m, r.uid, r) || !(s(m.get("title")).contains(key) || s(m.get("content")).contains(key)))
                    continue;
                Map<String, Object> rc = receiver(m, r.uid);
                list.add(map("id", m.get("id"), "template_id", i(m.get("template_id")), "title", m.get("title"), "content", m.get("content"),
                        "sender_id", m.get("sender_id"), "sender_name", store.name(i(m.get("sender_id"))), "sendtime", m.get("sendtime"),
                        "status", i(m.get("status")), "receive_status", rc == null ? 2 : i(rc.get("status"))));
            }
            return ok("list", list);
        });

        api.on("sys", "taskmsg/get", r -> {
            Map<String, Object> m = store.table("taskmsg").get(r.has("id") ? r.num("id") : r.num("msgId"));
            if (m == null || Boolean.TRUE.equals(m.get("deleted")) || !visible(m, r.uid))
                return fail("该任信不存在或已删除");
            Map<String, Object> rc = receiver(m, r.uid);
            if (rc != null && i(rc.get("status")) < 2)
                rc.put("status", 2);
            boolean seesBcc = i(m.get("sender_id")) == r.uid || (rc != null && i(rc.get("receiver_type")) == 2);
            List<Object> receivers = new ArrayList<>();
            for (Map<String, Object> x : maps(m.get("receivers")))
                if (seesBcc || i(x.get("receiver_type")) != 2)
                    receivers.add(receiverView(store, x));
            List<Object> dirs = new ArrayList<>();
            for (int d : dirsOf(m, r.uid)) {
                Map<String, Object> dir = store.table("taskmsgDir").get(d);
                if (dir != null)
                    dirs.add(map("id", d, "name", dir.get("name")));
            }
            Map<String, Object> reply = ok("sendInfo", sendInfo(store, m), "curReceiver", rc == null ? null : receiverView(store, rc),
                    "receiversInfo", receivers, "attachs", Store.list(m.get("attachs")), "photos", Store.list(m.get("photos")), "dirs", dirs,
                    "tag", tagView(store, tagOf(m, r.uid), r.uid), "group", null, "discusssCount", discussOf(store, i(m.get("id"))).size(),
                    "data", m.get("data"));
            Map<String, Object> template = store.table("template").get(i(m.get("template_id")));
            if (template != null) {
                reply.put("template", map("id", template.get("id"), "name", template.get("name")));
                reply.put("fields", template.get("fields"));
            }
            return reply;
        });

        api.on("sys", "taskmsg/getDiscussList", r -> {
            Map<String, Object> m = store.table("taskmsg").get(r.num("msgId"));
            if (m == null || !visible(m, r.uid))
                return fail("该任信不存在或已删除");
            List<Object> rows = new ArrayList<>();
            List<Map<String, Object>> all = discussOf(store, i(m.get("id")));
            Map<String, Object> me = receiver(m, r.uid);
            boolean seesBcc = i(m.get("sender_id")) == r.uid || (me != null && i(me.get("receiver_type")) == 2);
            for (int k = all.size() - 1; k >= 0; k--) {
                Map<String, Object> by = receiver(m, i(all.get(k).get("creater_id")));  // bcc members' comments only for their peers
                if (seesBcc || by == null || i(by.get("receiver_type")) != 2)
                    rows.add(all.get(k));
            }
            int size = r.has("pageSize") ? r.num("pageSize") : 30, page = Math.max(1, r.num("toPage"));
            int from = Math.min((page - 1) * size, rows.size());
            return ok("dataPage", map("pageCount", Math.max(1, (rows.size() + size - 1) / size), "rows",
                    rows.subList(from, Math.min(from + size, rows.size()))));
        });

        api.on("sys", "taskmsg/discuss", r -> {
            Map<String, Object> m = store.table("taskmsg").get(r.has("id") ? r.num("id") : r.num("msgId"));
            if (m == null || !visible(m, r.uid) || Boolean.TRUE.equals(m.get("draft")))
                return fail("该任信不存在或已删除");
            if (i(m.get("sender_id")) != r.uid && i(m.get("allow_reply")) == 0)
                return fail("该任信不允许回复");
            String type = r.has("type") ? r.str("type") : "text";
            Map<String, Object> d = store.insert("taskmsgDiscuss", map("msg_id", i(m.get("id")), "createtime", Store.now(), "creater_id", r.uid,
                    "creater_name", r.user.get("name"), "type", type, "content", r.str("content"), "location_address", r.str("location_address"),
                    "location_latitude", r.has("location_latitude") ? Double.parseDouble(r.str("location_latitude")) : 0.0,
                    "location_longitude", r.has("location_longitude") ? Double.parseDouble(r.str("location_longitude")) : 0.0,
                    "file_code", r.str("file_code"), "file_name", r.str("file_name"), "file_size", Store.l(r.get("file_size")),
                    "voice_seconds", r.num("voice_seconds")));
            Map<String, Object> rc = receiver(m, r.uid);
            if (rc != null && i(rc.get("status")) < 3)
                rc.put("status", 3);
            Set<Integer> to = others(m, r.uid);
            if (rc != null && i(rc.get("receiver_type")) == 2)
                for (Map<String, Object> x : maps(m.get("receivers")))
                    if (i(x.get("receiver_type")) != 2)
                        to.remove(i(x.get("receiver_id")));
            notify(store, m, r.uid, to, "reply", type.equals("text") ? r.str("content") : "[" + type + "]");
            return ok("id", d.get("id"));
        });

        api.on("sys", "taskmsg/addReceiver", r -> {
            Map<String, Object> m = store.table("taskmsg").get(r.num("msgId"));
            if (m == null || !visible(m, r.uid))
                return fail("该任信不存在或已删除");
            int type = r.num("receiverType");
            Map<String, Object> rc = receiver(m, r.uid);
            boolean sender = i(m.get("sender_id")) == r.uid;
            boolean main = rc != null && i(rc.get("receiver_type")) == 0;
            if (!sender && !(main && i(m.get(type == 0 ? "allow_assign" : "allow_circulate")) == 1))
                return fail(type == 0 ? "没有交办的权限" : "没有传阅的权限");
            List<Integer> before = new ArrayList<>();
            for (Map<String, Object> x : maps(m.get("receivers")))
                before.add(i(x.get("receiver_id")));
            addReceivers(store, m, r.get("receiversId"), type);
            Set<Integer> added = new LinkedHashSet<>();
            for (Map<String, Object> x : maps(m.get("receivers")))
                if (!before.contains(i(x.get("receiver_id"))))
                    added.add(i(x.get("receiver_id")));
            List<String> names = new ArrayList<>();
            for (int id : r.ids("receiversId"))
                names.add(store.name(id));
            workflowLine(store, m, r, "[" + r.user.get("name") + "]" + (type == 0 ? "交办" : "传阅") + "给：" + String.join("、", names));
            notify(store, m, r.uid, added, "send", null);
            return ok();
        });

        api.on("sys", "taskmsg/confirm", r -> action(store, r, "confirm"));
        api.on("sys", "taskmsg/pause", r -> action(store, r, "pause"));
        api.on("sys", "taskmsg/restore", r -> action(store, r, "restore"));
        api.on("sys", "taskmsg/cancel", r -> action(store, r, "cancel"));

        api.on("sys", "taskmsg/delete", r -> {
            Map<String, Object> m = store.table("taskmsg").get(r.has("id") ? r.num("id") : r.num("msgId"));
            if (m == null || i(m.get("sender_id")) != r.uid)
                return fail("只有发送人可以删除");
            if (Boolean.TRUE.equals(m.get("draft"))) {
                store.table("taskmsg").remove(i(m.get("id")));
                return ok();
            }
            m.put("deleted", true);
            store.appMsg(others(m, r.uid), r.uid, "taskmsg", "delete", i(m.get("id")), "", s(m.get("title")));
            return ok();
        });

        api.on("sys", "taskmsg/getHomeInfo", r -> ok("newAndDoingCount", newAndDoingCount(store, r.uid),
                "dirList", userRows(store, "taskmsgDir", r.uid), "tagList", userRows(store, "taskmsgTag", r.uid),
                "categorys", Store.list(store.seed.get("taskmsgCategorys"))));

        api.on("sys", "taskmsg/getCategorys", r -> ok("categorys", Store.list(store.seed.get("taskmsgCategorys"))));
        api.on("sys", "taskmsg/getMyTemplates", r -> {  // the templates of the caller's org
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> t : store.table("template").values())
                if (i(t.get("org_id")) == i(r.user.get("org_id")))
                    mine.add(map("id", t.get("id"), "name", t.get("name"), "category_id", t.get("category_id")));
            return ok("templates", mine);
        });
        api.on("sys", "taskmsg/getTemplate", r -> {
            Map<String, Object> t = store.table("template").get(r.has("templateId") ? r.num("templateId") : r.num("id"));
            if (t == null)
                return fail("模板不存在");
            return ok("template", map("id", t.get("id"), "name", t.get("name")), "fields", t.get("fields"), "id", t.get("id"), "name", t.get("name"));
        });

        for (String kind : new String[]{"dir", "tag"}) {
            String table = kind.equals("dir") ? "taskmsgDir" : "taskmsgTag";
            api.on("sys", "taskmsg/" + kind + "/add", r -> {
                if (r.str("name").trim().isEmpty())
                    return fail("名称不能为空");
                Map<String, Object> row = store.insert(table, map("user_id", r.uid, "name", r.str("name").trim(), "color", r.str("color")));
                return ok(kind + "Id", row.get("id"), "id", row.get("id"));
            });
            api.on("sys", "taskmsg/" + kind + "/update", r -> {
                Map<String, Object> row = store.table(table).get(r.num("id"));
                if (row == null || i(row.get("user_id")) != r.uid)
                    return fail("不存在或已删除");
                row.put("name", r.str("name"));
                if (r.has("color"))
                    row.put("color", r.str("color"));
                return ok();
            });
            api.on("sys", "taskmsg/" + kind + "/delete", r -> {
                Map<String, Object> row = store.table(table).get(r.num("id"));
                if (row == null || i(row.get("user_id")) != r.uid)
                    return fail("不存在或已删除");
                store.table(table).remove(r.num("id"));
                return ok();
            });
            api.on("sys", "taskmsg/" + kind + "/getList", r -> ok("list", userRows(store, table, r.uid)));
        }

        api.on("sys", "taskmsg/tag/addMsg", r -> {
            int tag = r.num("tag_id");
            if (tagView(store, tag, r.uid) == null)
                return fail("标签不存在");
            for (Map<String, Object> m : owned(store, r))
                putUser(m, "tags", r.uid, tag);
            return ok();
        });
        api.on("sys", "taskmsg/tag/deleteMsg", r -> {
            for (Map<String, Object> m : owned(store, r))
                putUser(m, "tags", r.uid, null);
            return ok();
        });
        api.on("sys", "taskmsg/dir/addMsg", r -> {
            List<Integer> dirs = r.ids("dir_id");
            for (int d : dirs) {
                Map<String, Object> dir = store.table("taskmsgDir").get(d);
                if (dir == null || i(dir.get("user_id")) != r.uid)
                    return fail("文件夹不存在");
            }
            for (Map<String, Object> m : owned(store, r)) {
                Set<Integer> set = new LinkedHashSet<>(dirsOf(m, r.uid));
                set.addAll(dirs);
                putUser(m, "dirs", r.uid, new ArrayList<>(set));
            }
            return ok();
        });
        api.on("sys", "taskmsg/dir/deleteMsg", r -> {
            for (Map<String, Object> m : owned(store, r)) {
                List<Integer> dirs = dirsOf(m, r.uid);
                if (r.has("dir_id"))
                    dirs.removeAll(r.ids("dir_id"));
                else
                    dirs.clear();
                putUser(m, "dirs", r.uid, dirs);
            }
            return ok();
        });
    }

    @SuppressWarnings("unchecked")
    private static void putUser(Map<String, Object> m, String key, int uid, Object value) {
        Map<String, Object> byUser = (Map<String, Object>) m.get(key);
        if (value == null)
            byUser.remove(uid + "");
        else
            byUser.put(uid + "", value);
    }

    private static List<Map<String, Object>> owned(Store store, HttpApi.Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : r.ids("msg_id")) {
            Map<String, Object> m = store.table("taskmsg").get(id);
            if (m != null && visible(m, r.uid))
                list.add(m);
        }
        return list;
    }

    private static List<Object> userRows(Store store, String table, int uid) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : store.table(table).values())
            if (i(row.get("user_id")) == uid) {
                int unread = 0;
                for (Map<String, Object> m : store.table("taskmsg").values()) {
                    Map<String, Object> rc = receiver(m, uid);
                    boolean in = table.equals("taskmsgDir") ? dirsOf(m, uid).contains(i(row.get("id"))) : tagOf(m, uid) == i(row.get("id"));
                    if (in && rc != null && i(rc.get("status")) < 2)
                        unread++;
                }
                rows.add(map("id", row.get("id"), "name", row.get("name"), "color", row.get("color"), "unread_num", unread));
            }
        return rows;
    }

    /** Keeps a workflow step in the discussion as the line the app's detail screens show for it. */
    private static void workflowLine(Store store, Map<String, Object> m, HttpApi.Req r, String content) {
        store.insert("taskmsgDiscuss", map("msg_id", i(m.get("id")), "createtime", Store.now(), "creater_id", r.uid,
                "creater_name", r.user.get("name"), "type", "text", "content", content));
    }

    /** 已办/办结 (confirm), 搁置 (pause), 启用 (restore), 取消 (cancel), by the sender or a main receiver. */
    private static Map<String, Object> action(Store store, HttpApi.Req r, String what) {
        Map<String, Object> m = store.table("taskmsg").get(r.has("msgId") ? r.num("msgId") : r.num("id"));
        if (m == null || !visible(m, r.uid) || Boolean.TRUE.equals(m.get("draft")) || Boolean.TRUE.equals(m.get("deleted")))
            return fail("该任信不存在或已删除");
        boolean sender = i(m.get("sender_id")) == r.uid;
        Map<String, Object> rc = receiver(m, r.uid);
        boolean main = rc != null && i(rc.get("receiver_type")) == 0;
        int status = i(m.get("status"));
        String text;
        if (sender && what.equals("confirm") && (status == 0 || status == 2)) {
            m.put("status", 1);
            m.put("actual_finish_time", r.has("finish_time") ? AppServices.fullTime(r.str("finish_time")) : Store.now());
            m.put("confirmer_id", r.uid);
            m.put("confirm_time", Store.now());
            text = "确认已办结";
        } else if (!sender && main && what.equals("confirm") && status == 0 && i(rc.get("status")) < 4) {
            rc.put("status", 4);
            text = "已办" + (r.has("content") ? "：" + r.str("content") : "");
        } else if (what.equals("pause") && status == 0 && (sender || (main && i(rc.get("status")) < 4))) {
            if (sender)
                m.put("status", 2);
            else
                rc.put("status", 5);
            text = "搁置";
        } else if (what.equals("restore") && ((sender && status == 2) || (main && status == 0 && i(rc.get("status")) == 5))) {
            if (sender)
                m.put("status", 0);
            else
                rc.put("status", 2);
            text = "启用";
        } else if (what.equals("cancel") && sender && (status == 0 || status == 2)) {
            m.put("status", 3);
            text = "取消";
        } else {
            return fail("当前状态不能执行该操作");
        }
        workflowLine(store, m, r, what.equals("confirm") ? "确认已办结" : what.equals("pause") ? "已搁置该任信"
                : what.equals("restore") ? "已重新启用该任信" : "取消该任信");
        notify(store, m, r.uid, others(m, r.uid), what, text);
        return ok("sendInfo", sendInfo(store, m), "curReceiver", rc == null ? null : receiverView(store, rc));
    }
}
