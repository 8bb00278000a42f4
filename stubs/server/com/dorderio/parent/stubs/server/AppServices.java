// Stand-in for the org server's app modules the client calls: netdisk (files, shares, logs), notice, task, mail,
// minva (album, schedule, suggest, report) and sys workcircle.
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
import static com.dorderio.parent.stubs.server.Store.l;
import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.maps;
import static com.dorderio.parent.stubs.server.Store.s;

public class AppServices {

    // ---------------------------------------------------------------- net disk

    private static int look(String service) {
        return service.contains("public/") ? 1 : 0;
    }

    private static Map<String, Object> latest(Map<String, Object> file) {
        List<Map<String, Object>> versions = maps(file.get("versions"));
        return versions.get(versions.size() - 1);
    }

    /** The share rights the user has on a file or folder (walking up the folders); null when none. */
    private static Map<String, Object> rights(Store store, int uid, String type, int id) {
        Map<String, Object> item = store.table("file".equals(type) ? "netdiskFile" : "netdiskFolder").get(id);
        if (item == null)
            return null;
        if (i(item.get("create_uid")) == uid || i(item.get("look")) == 1)
            return map("full", 1, "modify", 1, "down", 1, "read", 1, "write", 1, "list", 1);
        for (Map<String, Object> a : store.table("netdiskAuth").values())
            if (s(a.get("type")).equals(type) && i(a.get("target_id")) == id && owns(store, uid, a))
                return a;
        int parent = i(item.get("file".equals(type) ? "folder_id" : "parent_id"));
        return parent == 0 ? null : rights(store, uid, "folder", parent);
    }

    private static boolean owns(Store store, int uid, Map<String, Object> auth) {
        String type = s(auth.get("owner_type"));
        int id = i(auth.get("owner_id"));
        if (type.equals("user"))
            return id == uid;
        List<Integer> members = store.groupMembers(type.equals("temp_group") ? "user" : type, id);
        return members != null && members.contains(uid);
    }

    private static long used(Store store, int uid) {
        long used = 0;
        for (Map<String, Object> f : store.table("netdiskFile").values())
            if (i(f.get("create_uid")) == uid && i(f.get("look")) == 0)
                for (Map<String, Object> v : maps(f.get("versions")))
                    used += l(v.get("size"));
        return used;
    }

    private static long limit(Store store, int uid) {
        return l(store.orgOf(store.user(uid)).get("netdisk_limit"));
    }

    /** A folder or file as NetDiskInfo reads it. */
    private static Map<String, Object> info(Store store, Map<String, Object> item, String category, Object authTime) {
        Map<String, Object> v = map("id", i(item.get("id")), "name", item.get("name"), "look", i(item.get("look")),
                "create_uid", i(item.get("create_uid")), "creater_name", store.name(i(item.get("create_uid"))),
                "create_time", item.get("create_time"), "category", category, "auth_create_time", authTime);
        if (category.equals("file")) {
            Map<String, Object> last = latest(item);
            v.put("last_code", last.get("code"));
            v.put("last_size", l(last.get("size")));
            v.put("last_version", i(last.get("version")));
            v.put("last_update_time", last.get("create_time"));
        }
        return v;
    }

    private static void log(Store store, int fileId, int uid, String accessType, String content) {
        store.insert("netdiskLog", map("file_id", fileId, "user_id", uid, "access_type", accessType,
                "content", store.name(uid) + content, "create_time", Store.now()));
    }

    /** Checks a net-disk upload before its bytes come; the refusal text or null. */
    static String checkDiskUpload(Store store, int uid, String service, Map<String, Object> req) {
        if (service.endsWith("/updateFile")) {
            Map<String, Object> r = rights(store, uid, "file", i(req.get("fileId")));
            return r == null || (i(r.get("modify")) == 0 && i(r.get("full")) == 0) ? "没有修改该文件的权限" : null;
        }
        int folderId = i(req.get("folderId"));
        if (folderId != 0) {
            Map<String, Object> r = rights(store, uid, "folder", folderId);
            if (r == null || (i(r.get("write")) == 0 && i(r.get("full")) == 0))
                return "没有上传到该文件夹的权限";
        }
        if (look(service) == 0 && used(store, uid) + l(req.get("fileSize")) > limit(store, uid))
            return "网盘空间不足";
        return null;
    }

    /** Keeps an uploaded net-disk file (new file or new version) and answers as NetdiskResponseMsg. */
    static Map<String, Object> diskStore(Store store, int uid, String service, Map<String, Object> req, byte[] data) {
        Store.FileRec rec = store.saveFile(s(req.get("fileCode")), s(req.get("fileName")), "netdisk", 0, uid, data);
        Map<String, Object> file;
        if (service.endsWith("/updateFile")) {
            file = store.table("netdiskFile").get(i(req.get("fileId")));
            file.put("name", req.get("fileName"));
        } else {
            file = store.insert("netdiskFile", map("name", req.get("fileName"), "folder_id", i(req.get("folderId")), "look", look(service),
                    "create_uid", uid, "create_time", Store.now(), "versions", new ArrayList<>()));
        }
        List<Map<String, Object>> versions = maps(file.get("versions"));
        Map<String, Object> version = map("version", versions.size() + 1, "name", req.get("fileName"), "code", rec.code,
                "size", (long) data.length, "create_time", Store.now());
        versions.add(version);
        file.put("versions", versions);
        rec.appDataId = i(file.get("id"));
        log(store, i(file.get("id")), uid, service.endsWith("/updateFile") ? "update" : "upload", service.endsWith("/updateFile") ? "更新了文件" : "上传了文件");
        return map("code", 0, "message", "上传成功", "fileId", file.get("id"), "version", version.get("version"), "fileCode", rec.code,
                "createtime", version.get("create_time"));
    }

    /** The latest version's bytes of a net-disk file, or the refusal text. */
    static Object diskDownload(Store store, int uid, String service, Map<String, Object> req) {
        Map<String, Object> file = store.table("netdiskFile").get(i(req.get("fileId")));
        Map<String, Object> r = file == null ? null : rights(store, uid, "file", i(file.get("id")));
        if (r == null || (i(r.get("down")) == 0 && i(r.get("full")) == 0 && i(r.get("modify")) == 0))
            return "文件不存在或没有下载权限";
        Store.FileRec rec = store.file(0, s(latest(file).get("code")));
        if (rec == null)
            return "文件不存在";
        if (l(req.get("start")) == 0)
            log(store, i(file.get("id")), uid, "download", "下载了文件");
        return rec.data;
    }

    private static Map<String, Object> page(List<Object> rows, int toPage, int pageSize) {
        int from = Math.max(0, (Math.max(1, toPage) - 1) * pageSize);
        return map("pageCount", (rows.size() + pageSize - 1) / pageSize, "rows", rows.subList(Math.min(from, rows.size()),
                Math.min(from + pageSize, rows.size())));
    }

    private static void registerNetdisk(HttpApi api, Store store) {
        api.on("netdisk", "personal/getUserSize", r -> {
            long used = used(store, r.uid), limit = limit(store, r.uid);
            return ok("di", map("limit", limit, "used", used, "free", limit - used, "percent", limit == 0 ? 0.0 : used * 100.0 / limit));
        });

        for (String look : new String[]{"personal/", "public/"}) {
            api.on("netdisk", look + "listFile", r -> {
                int folderId = r.num("folderId"), lk = look(look);
                if (folderId != 0 && rights(store, r.uid, "folder", folderId) == null)
                    return fail("没有查看该文件夹的权限");
                List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
                for (Map<String, Object> f : store.table("netdiskFolder").values())
                    if (i(f.get("parent_id")) == folderId && i(f.get("look")) == lk && (lk == 1 || folderId != 0 || i(f.get("create_uid")) == r.uid))
                        folders.add(info(store, f, "folder", null));
                for (Map<String, Object> f : store.table("netdiskFile").values())
                    if (i(f.get("folder_id")) == folderId && i(f.get("look")) == lk && (lk == 1 || folderId != 0 || i(f.get("create_uid")) == r.uid))
                        files.add(info(store, f, "file", null));
                return ok("folderList", folders, "fileList", files);
            });

            api.on("netdisk", look + "listFileLog", r -> {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> g : store.table("netdiskLog").descendingMap().values())
                    if (i(g.get("file_id")) == r.num("fileId") && (!r.has("accessType") || r.str("accessType").equals(g.get("access_type"))))
                        rows.add(map("user_name", store.name(i(g.get("user_id"))), "content", g.get("content"), "create_time", g.get("create_time")));
                return ok("dataPage", page(rows, r.num("toPage"), r.has("pageSize") ? r.num("pageSize") : 20));
            });

            api.on("netdisk", look + "sendChat", r -> {
                Map<String, Object> file = store.table("netdiskFile").get(r.num("fileId"));
                if (file == null || rights(store, r.uid, "file", i(file.get("id"))) == null)
                    return fail("文件不存在");
                Store.FileRec rec = store.file(0, s(latest(file).get("code")));
                Map<String, Object> m = store.newMsg("fileMsg", r.uid);
                List<Integer> receivers = MsgService.address(store, m, r);
                if (receivers == null)
                    return fail("接收人或群组不存在");
                String name = s(file.get("name"));
                String type = rec.thumb != null ? "image" : "file";
                m.putAll(map("content", name, "contentType", type, "fileName", name, "fileType", type, "fileSize", (long) rec.data.length,
                        "seconds", 0, "width", rec.width, "height", rec.height, "thumbnail", rec.thumb != null ? 1 : 0, "_file", rec.id));
                store.deliver(m, receivers);
                return ok("msgId", m.get("id"), "receiversCount", receivers.size());
            });

            api.on("netdisk", look + "saveAttach", r -> saveInto(store, r, look, store.file(0, r.str("fileCode"))));

            api.on("netdisk", look + "saveChatFile", r -> {
                Map<String, Object> m = store.msgs.get(r.num("msgId"));
                if (m == null || m.get("_file") == null || (i(m.get("senderId")) != r.uid && !ids(m.get("_receivers")).contains(r.uid)))
                    return fail("文件不存在");
                return saveInto(store, r, look, store.files.get(i(m.get("_file"))));
            });
        }
        api.on("netdisk", "public/setFileAuth", r -> setAuth(store, r, "file", r.num("fileId")));
        api.on("netdisk", "public/setFolderAuth", r -> setAuth(store, r, "folder", r.num("folderId")));

        api.on("netdisk", "personal/listFileAuth", r -> {
            List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
            String search = r.str("searchText");
            if (r.has("folderId")) {
                if (rights(store, r.uid, "folder", r.num("folderId")) == null)
                    return fail("没有查看该文件夹的权限");
                Map<String, Object> sub = shareList(store, r.num("folderId"));
                folders.addAll(Store.list(sub.get("folderList")));
                files.addAll(Store.list(sub.get("fileList")));
            } else {
                Set<String> seen = new LinkedHashSet<>();
                for (Map<String, Object> a : ("asc".equals(r.str("orderType")) ? store.table("netdiskAuth") : store.table("netdiskAuth").descendingMap()).values()) {
                    boolean mine = !r.has("create_uid") && i(a.get("create_uid")) == r.uid;
                    boolean toMe = r.has("create_uid") && i(a.get("create_uid")) == r.num("create_uid") && owns(store, r.uid, a);
                    String type = s(a.get("type"));
                    if ((!mine && !toMe) || !seen.add(type + a.get("target_id")))
                        continue;
                    if (r.has("fileId") && !(type.equals("file") && i(a.get("target_id")) == r.num("fileId")))
                        continue;
                    Map<String, Object> item = store.table(type.equals("file") ? "netdiskFile" : "netdiskFolder").get(i(a.get("target_id")));
                    if (item != null && s(item.get("name")).contains(search))
                        (type.equals("file") ? files : folders).add(info(store, item, type, a.get("create_time")));
                }
            }
            int pageSize = 20, index = Math.max(0, r.num("pageIndex"));
            List<Object> all = new ArrayList<>(folders);
            all.addAll(files);
            List<Object> pageRows = all.subList(Math.min(index * pageSize, all.size()), Math.min((index + 1) * pageSize, all.size()));
            List<Object> pf = new ArrayList<>(), pfi = new ArrayList<>();
            for (Object o : pageRows)
                (folders.contains(o) ? pf : pfi).add(o);
            return ok("folderList", pf, "fileList", pfi, "pageCount", (all.size() + pageSize - 1) / pageSize);
        });

        api.on("netdisk", "personal/listShareUser", r -> {
            Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
            for (Map<String, Object> a : store.table("netdiskAuth").values())
                if (owns(store, r.uid, a) && i(a.get("create_uid")) != r.uid)
                    users.put(i(a.get("create_uid")), map("create_uid", i(a.get("create_uid")), "create_name", store.name(i(a.get("create_uid"))),
                            "owner_type", a.get("owner_type"), "owner_id", a.get("owner_id"), "owner_name", authView(store, a).get("owner_name")));
            return ok("userList", new ArrayList<>(users.values()));
        });

        api.on("netdisk", "personal/deleteAuth", r -> {
            for (Map<String, Object> item : maps(r.get("list"))) {
                String type = i(item.get("openType")) == 1 ? "file" : "folder";
                store.table("netdiskAuth").values().removeIf(a -> i(a.get("create_uid")) == r.uid && s(a.get("type")).equals(type)
                        && i(a.get("target_id")) == i(item.get("id")));
            }
            return ok();
        });
    }

    private static Map<String, Object> shareList(Store store, int folderId) {
        List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Map<String, Object> f : store.table("netdiskFolder").values())
            if (i(f.get("parent_id")) == folderId)
                folders.add(info(store, f, "folder", null));
        for (Map<String, Object> f : store.table("netdiskFile").values())
            if (i(f.get("folder_id")) == folderId)
                files.add(info(store, f, "file", null));
        return map("folderList", folders, "fileList", files);
    }

    private static Map<String, Object> authView(Store store, Map<String, Object> a) {
        String type = s(a.get("owner_type"));
        int id = i(a.get("owner_id"));
        String name = type.equals("user") ? store.name(id) : store.groupName(type.equals("temp_group") ? "user" : type, id);
        Map<String, Object> v = new LinkedHashMap<>(a);
        v.putAll(map("create_name", store.name(i(a.get("create_uid"))), "owner_name", name));
        return v;
    }

    private static Map<String, Object> saveInto(Store store, HttpApi.Req r, String look, Store.FileRec rec) {
        if (rec == null)
            return fail("文件不存在");
        Map<String, Object> req = map("folderId", r.num("folderId"), "fileName", rec.name, "fileSize", (long) rec.data.length, "fileCode", "");
        String refused = checkDiskUpload(store, r.uid, look + "uploadFile", req);
        if (refused != null)
            return fail(refused);
        Map<String, Object> res = diskStore(store, r.uid, look + "uploadFile", req, rec.data);
        return ok("fileId", res.get("fileId"), "fileCode", res.get("fileCode"));
    }

    private static Map<String, Object> setAuth(Store store, HttpApi.Req r, String type, int id) {
        Map<String, Object> item = store.table(type.equals("file") ? "netdiskFile" : "netdiskFolder").get(id);
        if (item == null)
            return fail("文件不存在");
        Map<String, Object> mine = rights(store, r.uid, type, id);
        if (mine == null || (i(item.get("create_uid")) != r.uid && i(mine.get("full")) == 0))
            return fail("没有设置权限的权限");
        store.table("netdiskAuth").values().removeIf(a -> s(a.get("type")).equals(type) && i(a.get("target_id")) == id
                && i(a.get("create_uid")) == r.uid);
        Set<Integer> notify = new LinkedHashSet<>();
        for (Map<String, Object> o : maps(r.get("owners"))) {
            Map<String, Object> a = map("type", type, "target_id", id, "create_uid", r.uid, "owner_type", s(o.get("ownerType")),
                    "owner_id", i(o.get("ownerId")), "create_time", Store.now());
            for (String right : new String[]{"full", "modify", "down", "read", "write", "list"})
                a.put(right, r.num(right));
            store.insert("netdiskAuth", a);
            String ot = s(o.get("ownerType"));
            List<Integer> members = ot.equals("user") ? List.of(i(o.get("ownerId"))) : store.groupMembers(ot.equals("temp_group") ? "user" : ot, i(o.get("ownerId")));
            if (members != null)
                notify.addAll(members);
        }
        notify.remove(r.uid);
        if (!notify.isEmpty() && i(item.get("look")) == 0)
            store.appMsg(notify, r.uid, "netdisk.share", type, id, s(r.user.get("name")) + "共享了" + item.get("name"), s(item.get("name")));
        return ok();
    }

    // ---------------------------------------------------------------- the other modules

    static void register(HttpApi api, Store store) {
        registerNetdisk(api, store);

        // notice: notices to receivers, who read them
        api.on("notice", "send", r -> {
            if (r.str("title").trim().isEmpty())
                return fail("请输入标题");
            List<Integer> receivers = r.ids("receiversId");
            if (receivers.isEmpty())
                return fail("请选择接收人");
            Map<String, Object> n = store.insert("notice", map("title", r.str("title"), "content", r.str("content"), "sender_id", r.uid,
                    "sender_name", r.user.get("name"), "send_time", Store.now(), "receivers", receivers, "read", new ArrayList<>()));
            store.appMsg(receivers, r.uid, "notice", "send", i(n.get("id")), r.str("title"), r.str("content"));
            return ok("noticeId", n.get("id"));
        });
        api.on("notice", "getList", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> n : store.table("notice").descendingMap().values())
                if (i(n.get("sender_id")) == r.uid || ids(n.get("receivers")).contains(r.uid)) {
                    if (ids(n.get("receivers")).contains(r.uid))  // listed: received
                        times(n, "receive_times").putIfAbsent(r.uid + "", Store.now());
                    list.add(noticeView(n, r.uid));
                }
            return ok("list", list, "rows", list);
        });
        api.on("notice", "get", r -> {
            Map<String, Object> n = store.table("notice").get(r.num("noticeId"));
            if (n == null || (i(n.get("sender_id")) != r.uid && !ids(n.get("receivers")).contains(r.uid)))
                return fail("公告不存在");
            List<Integer> read = ids(n.get("read"));
            if (ids(n.get("receivers")).contains(r.uid) && !read.contains(r.uid)) {
                read.add(r.uid);
                times(n, "receive_times").putIfAbsent(r.uid + "", Store.now());
                times(n, "open_times").put(r.uid + "", Store.now());
            }
            n.put("read", read);
            return ok("notice", noticeView(n, r.uid), "attachList", MsgService.attachList(store, "notice", i(n.get("id"))));
        });
        api.on("notice", "getReceivers", r -> {
            Map<String, Object> n = store.table("notice").get(r.num("noticeId"));
            if (n == null)
                return fail("公告不存在");
            List<Object> data = new ArrayList<>();
            for (int uid : ids(n.get("receivers"))) {  // 0 not received, 1 received, 2 opened
                Object received = times(n, "receive_times").get(uid + ""), opened = times(n, "open_times").get(uid + "");
                data.add(map("id", uid, "receiver_id", uid, "receiver_name", store.name(uid), "user_id", uid, "name", store.name(uid),
                        "status", opened != null ? 2 : received != null ? 1 : 0, "receive_time", received, "open_time", opened,
                        "head_id", i(store.user(uid).get("head_id")), "sex", i(store.user(uid).get("sex"))));
            }
            return ok("data", data);
        });
        api.on("notice", "getAttachList", r -> ok("attachList", MsgService.attachList(store, "notice", r.num("noticeId"))));

        // task: tasks to receivers, with a badge of the open ones
        api.on("task", "send", r -> {
            if (r.str("name").trim().isEmpty())
                return fail("请输入任务名称");
            List<Integer> receivers = r.ids("receiversId");
            if (receivers.isEmpty())
                return fail("请选择接收人");
            Map<String, Object> t = new LinkedHashMap<>(r.args);
            t.remove("sessionId");
            t.putAll(map("receivers", receivers, "sender_id", r.uid, "sender_name", r.user.get("name"), "send_time", Store.now(),
                    "status", 0, "finished", new ArrayList<>()));
            store.insert("task", t);
            store.appMsg(receivers, r.uid, "task", "send", i(t.get("id")), r.str("name"), r.str("content"));
            return ok("taskId", t.get("id"));
        });
        api.on("task", "getBadge", r -> {
            int badge = 0;
            for (Map<String, Object> t : store.table("task").values())
                if (ids(t.get("receivers")).contains(r.uid) && !ids(t.get("finished")).contains(r.uid))
                    badge++;
            return ok("badge", badge);
        });
        api.on("task", "getList", r -> {
            List<Object> list = new ArrayList<>();
            boolean sent = "send".equals(r.str("type"));
            for (Map<String, Object> t : store.table("task").descendingMap().values())
                if (sent ? i(t.get("sender_id")) == r.uid : ids(t.get("receivers")).contains(r.uid))
                    list.add(taskView(store, t));
            return ok("list", list);
        });
        api.on("task", "get", r -> {
            Map<String, Object> t = store.table("task").get(r.num("taskId"));
            if (t == null || (r.num("canLookAll") != 1 && i(t.get("sender_id")) != r.uid && !ids(t.get("receivers")).contains(r.uid)))
                return fail("任务不存在");
            List<Object> receivers = new ArrayList<>();
            for (int id : ids(t.get("receivers")))
                receivers.add(map("receiver_id", id, "receiver_name", store.name(id), "status", ids(t.get("finished")).contains(id) ? 1 : 0));
            List<Object> discuss = new ArrayList<>();  // the text messages of the task's app groups
            for (Map<String, Object> m : store.msgs.values()) {
                Map<String, Object> g = "app".equals(m.get("groupType")) ? store.groups.get(i(m.get("groupId"))) : null;
                if (g != null && "task".equals(g.get("app_code")) && i(g.get("app_data_id")) == i(t.get("id"))
                        && "text".equals(m.get("contentType")) && m.get("_revoked") == null)
                    discuss.add(map("creater_name", m.get("senderName"), "content", m.get("content"), "create_time", m.get("sendtime")));
            }
            return ok("sendInfo", taskView(store, t), "receiveInfoList", receivers, "discussInfoList", discuss,
                    "attachList", MsgService.attachList(store, "task", i(t.get("id"))));
        });

        // mail: the user's mail account (on GreenMail)
        api.on("mail", "getList", r -> ok("rows", List.of(Servers.mailAccount(r.user))));

        // minva: schedule, album, suggestions, reports
        api.on("minva", "schedule/add", r -> {
            if (!r.has("beginTime"))
                return fail("请选择开始时间");
            Map<String, Object> t = map("org_id", i(r.user.get("org_id")), "user_id", r.uid, "user_name", r.user.get("name"),
                    "begin_time", fullTime(r.str("beginTime")), "end_time", fullTime(r.has("endTime") ? r.str("endTime") : r.str("beginTime")),
                    "all_day", r.num("allDay"), "content", r.str("content"), "voice_code", r.str("voiceCode"), "voice_second", r.num("voiceSecond"),
                    "remind_type", r.str("remindType"), "remind_value", r.num("remindValue"), "look_auth", r.num("lookAuth"),
                    "images", Store.list(r.get("images")), "auth", ids(Store.list(r.get("authInfo"))), "createtime", Store.now());
            return ok("thingId", store.insert("schedule", t).get("id"));
        });
        api.on("minva", "schedule/getList", r -> {
            List<Object> things = new ArrayList<>();
            String begin = fullTime(r.str("beginTime")), end = fullTime(r.str("endTime"));
            for (Map<String, Object> t : store.table("schedule").values()) {
                int look = i(t.get("look_auth"));
                boolean visible = i(t.get("user_id")) == r.uid || (r.num("onlySelf") != 1 && (look == 1
                        || (look == 2 && OrgService.leaders(store, store.user(i(t.get("user_id")))).contains(r.uid))
                        || (look == 3 && ids(t.get("auth")).contains(r.uid))));
                if (visible && (end.isEmpty() || s(t.get("begin_time")).compareTo(end) <= 0) && (begin.isEmpty() || s(t.get("end_time")).compareTo(begin) >= 0))
                    things.add(t);
            }
            return ok("things", things);
        });
        api.on("minva", "suggest/addInfo", r -> {
            if (r.str("content").trim().isEmpty())
                return fail("请输入意见内容");
            store.insert("suggest", map("user_id", r.uid, "content", r.str("content"), "phone", r.str("phone"), "email", r.str("email"),
                    "qq", r.str("qq"), "create_time", Store.now()));
            return ok();
        });
        api.on("minva", "album/getCover", r -> {
            int pub = 0, priv = 0;
            String orgCover = "", userCover = "";
            for (Store.FileRec f : store.files.values()) {
                if (inAlbum(store, f, r, true)) {
                    pub++;
                    orgCover = f.code;
                } else if (inAlbum(store, f, r, false)) {
                    priv++;
                    userCover = f.code;
                }
            }
            return ok("orgCover", orgCover, "userCover", userCover, "public_count", pub, "private_count", priv);
        });
        api.on("minva", "album/list", r -> {
            List<Object> list = new ArrayList<>();
            boolean pub = r.num("lookAuth") == 1;
            int folder = r.num("folderId");
            for (Map<String, Object> d : store.table("albumFolder").values())
                if (i(d.get("look_auth")) == (pub ? 1 : 0) && i(d.get("parent_id")) == folder
                        && (pub ? i(d.get("org_id")) == i(r.user.get("org_id")) : i(d.get("user_id")) == r.uid)) {
                    String cover = "";
                    for (Store.FileRec f : store.files.values())
                        if (inAlbum(store, f, r, pub) && f.appDataId == i(d.get("id")))
                            cover = f.code;
                    list.add(map("id", d.get("id"), "type", "folders", "name", d.get("name"), "conver_code", cover));
                }
            for (Store.FileRec f : store.files.values())
                if (inAlbum(store, f, r, pub) && f.appDataId == folder)
                    list.add(map("id", f.id, "type", "photos", "name", f.name, "conver_code", f.code, "file_code", f.code));
            return ok("list", list);
        });
        api.on("minva", "report/getList", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> t : store.table("report").descendingMap().values())
                if (i(t.get("user_id")) == r.uid)
                    list.add(t);
            return ok("list", list);
        });

        // sys workcircle: posts of the org
        api.on("sys", "workcircle/getList", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : store.table("workcircle").descendingMap().values())
                if (i(p.get("org_id")) == i(r.user.get("org_id")))
                    list.add(p);
            return ok("list", list);
        });
    }

    /** A photo of the org's public album (uploaded by one of its users) or of the caller's private album; appDataId is its folder. */
    private static boolean inAlbum(Store store, Store.FileRec f, HttpApi.Req r, boolean pub) {
        if (pub)
            return "album.public".equals(f.appCode) && store.user(f.uploaderId) != null
                    && i(store.user(f.uploaderId).get("org_id")) == i(r.user.get("org_id"));
        return "album.private".equals(f.appCode) && f.uploaderId == r.uid;
    }

    /** "yyyy-MM-dd HH:mm" or a date alone made "yyyy-MM-dd HH:mm:ss". */
    static String fullTime(String t) {
        t = t.trim();
        if (t.length() == 10)
            return t + " 00:00:00";
        return t.length() == 16 ? t + ":00" : t;
    }

    private static Map<String, Object> noticeView(Map<String, Object> n, int uid) {
        Map<String, Object> v = new LinkedHashMap<>(n);
        v.put("receive_status", i(n.get("sender_id")) == uid || ids(n.get("read")).contains(uid) ? 2 : 1);  // 2 read
        v.keySet().removeIf(k -> k.endsWith("_times"));
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> times(Map<String, Object> notice, String key) {
        return (Map<String, Object>) notice.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> taskView(Store store, Map<String, Object> t) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        List<String> names = new ArrayList<>();
        for (int id : ids(t.get("receivers")))
            names.add(store.name(id));
        v.put("receivers_name", String.join("、", names));
        v.put("receivers_id", Store.join(ids(t.get("receivers"))));
        v.put("finish_time", t.get("finishTime"));
        return v;
    }
}
