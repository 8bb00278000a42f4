// Stand-in for the org server's organisation services: sys org/getStruct, app/getMyAppList, user/*, group/*, role/*,
// getClientVersion, log/add, and the personal contacts module (contacts).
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
import static com.dorderio.parent.stubs.server.Store.s;

public class OrgService {

    static final String[] STATUS_TEXT = {"离线", "电脑在线", "手机在线", "电脑&手机在线"};

    /** Users who lead the user's departments (going up where the user leads the department). */
    public static List<Integer> leaders(Store store, Map<String, Object> user) {
        Set<Integer> result = new LinkedHashSet<>();
        int uid = i(user.get("id"));
        for (int depId : ids(user.get("deps"))) {
            Map<String, Object> dep = store.deps.get(depId);
            while (dep != null) {
                List<Integer> leads = ids(dep.get("leaders"));
                if (!leads.contains(uid) && !leads.isEmpty()) {
                    result.addAll(leads);
                    break;
                }
                dep = store.deps.get(i(dep.get("parent_id")));
            }
        }
        return new ArrayList<>(result);
    }

    /** Departments the user leads, with all their sub-departments. */
    public static List<Integer> under(Store store, Map<String, Object> user) {
        Set<Integer> result = new LinkedHashSet<>();
        for (Map<String, Object> dep : store.deps.values())
            if (ids(dep.get("leaders")).contains(i(user.get("id"))))
                addTree(store, i(dep.get("id")), result);
        return new ArrayList<>(result);
    }

    private static void addTree(Store store, int depId, Set<Integer> result) {
        if (result.add(depId))
            for (int sub : store.subDeps(depId))
                addTree(store, sub, result);
    }

    /** The group as im.model.Group reads it. */
    static Map<String, Object> groupView(Map<String, Object> g) {
        List<Integer> users = ids(g.get("users"));
        return map("id", i(g.get("id")), "name", s(g.get("name")), "type", s(g.get("type")), "user_id", i(g.get("user_id")),
                "users", users, "membersId", Store.join(users), "app_code", g.get("app_code"), "app_data_id", g.get("app_data_id"));
    }

    static Map<String, Object> struct(Store store, Map<String, Object> me) {
        Map<String, Object> org = store.orgOf(me);
        int orgId = i(me.get("org_id"));
        int uid = i(me.get("id"));
        Map<String, Object> users = new LinkedHashMap<>(), deps = new LinkedHashMap<>(), roles = new LinkedHashMap<>(),
                friends = new LinkedHashMap<>();
        List<Integer> hidden = new ArrayList<>();
        for (Map<String, Object> u : store.users.values()) {
            int id = i(u.get("id"));
            if (i(u.get("org_id")) == orgId) {
                Map<String, Object> v = store.userView(u);
                for (String side : new String[]{"left", "right", "bottom"}) {
                    Object value = u.get(s(org.get("user_cell_" + side + "_info")));
                    if ("net_status".equals(org.get("user_cell_" + side + "_info")))
                        value = STATUS_TEXT[store.onlineStatus(id)];
                    if (value != null)
                        v.put(side, value);
                }
                users.put(id + "", v);
                if (i(u.get("hidden")) == 1)
                    hidden.add(id);
            } else if (store.areFriends(uid, id)) {
                friends.put(id + "", store.userView(u));
            }
        }
        for (Map<String, Object> d : store.deps.values()) {
            if (i(d.get("org_id")) != orgId)
                continue;
            int id = i(d.get("id"));
            deps.put(id + "", map("id", id, "name", d.get("name"), "code", d.get("code"), "parent_id", i(d.get("parent_id")),
                    "subDeps", store.subDeps(id), "users", store.depUsers(id)));
        }
        for (Map<String, Object> r : store.roles.values()) {
            if (i(r.get("org_id")) != orgId)
                continue;
            roles.put(s(r.get("id")), map("id", i(r.get("id")), "name", r.get("name"), "type", s(r.get("type")),
                    "description", s(r.get("description")), "users", ids(r.get("users")), "allow_apply_join", i(r.get("allow_apply_join"))));
        }
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : store.groups.values())
            if (ids(g.get("users")).contains(uid) && store.favorites(uid).contains(i(g.get("id"))))
                groups.add(groupView(g));
        Map<String, Object> result = ok("users", users, "deps", deps, "roles", roles, "friends", friends, "hiddenUsers", hidden,
                "groups", groups, "leader", leaders(store, me), "under", under(store, me));
        for (String flag : new String[]{"create_group", "look_all", "look_self_bureau", "look_self_dep", "look_leader", "look_under"})
            result.put(flag, i(me.containsKey(flag) ? me.get(flag) : org.get(flag)));
        return result;
    }

    static void register(HttpApi api, Store store) {
        api.on("sys", "org/getStruct", r -> struct(store, r.user));

        api.on("sys", "app/getMyAppList", r -> {  // the apps installed in the caller's org
            List<Object> apps = new ArrayList<>();
            for (Map<String, Object> a : Store.maps(store.seed.get("apps")))
                if (ids(a.get("orgs")).contains(i(r.user.get("org_id"))))
                    apps.add(a);
            return ok("apps", apps, "categorys", Store.list(store.seed.get("categorys")));
        });

        api.onOpen("sys", "getClientVersion", r -> {
            Map<String, Object> ver = Store.maps(List.of(store.seed.get("clientVersion"))).get(0);
            return ok("version", ver.get("version"), "downAddress", ver.get("downAddress"), "description", ver.get("description"));
        });

        api.onOpen("sys", "log/add", r -> {
            store.insert("log", new LinkedHashMap<>(r.args)).put("create_time", Store.now());
            return ok();
        });

        // ---------------------------------------------------------------- users
        api.on("sys", "user/get", r -> {
            Map<String, Object> u = store.user(r.num("userId"));
            if (u == null)
                return fail("用户不存在");
            Map<String, Object> v = store.userView(u);
            v.put("netstatus", STATUS_TEXT[store.onlineStatus(i(u.get("id")))]);
            return ok("user", v, "dep_name", v.get("dep_name"));
        });

        api.on("sys", "user/getOnlineStatus", r -> {
            List<Integer> status = new ArrayList<>();
            for (int id : r.ids("usersId"))
                status.add(store.onlineStatus(id));
            return ok("status", status);
        });

        api.on("sys", "user/search", r -> {
            List<Object> rows = new ArrayList<>();
            String key = r.str("key").trim();
            for (Map<String, Object> u : store.users.values()) {
                if (i(u.get("id")) == r.uid || key.isEmpty())
                    continue;
                if (s(u.get("name")).contains(key) || s(u.get("loginname")).contains(key) || s(u.get("mobile")).contains(key))
                    rows.add(map("id", i(u.get("id")), "name", u.get("name"), "sex", i(u.get("sex")), "head_id", i(u.get("head_id")),
                            "dep_name", store.depName(u)));
            }
            return ok("rows", rows);
        });

        api.on("sys", "user/applyAddFriend", r -> {
            int to = r.num("userId");
            if (store.user(to) == null)
                return fail("用户不存在");
            if (to == r.uid || store.areFriends(r.uid, to))
                return fail("对方已经是您的好友");
            Map<String, Object> apply = store.insert("friendApply", map("sender_id", r.uid, "receiver_id", to,
                    "content", r.str("content"), "send_time", Store.now(), "status", 0));
            store.appMsg(List.of(to), r.uid, "sys", "user/applyAddFriend", i(apply.get("id")),
                    s(r.user.get("name")) + "请求添加您为好友", r.str("content"));
            return ok();
        });

        api.on("sys", "user/getFriendApplyList", r -> {
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> a : store.table("friendApply").descendingMap().values())
                if (i(a.get("receiver_id")) == r.uid)
                    rows.add(applyRow(store, a));
            return ok("rows", rows);
        });

        api.on("sys", "user/agreeAddFriend", r -> {
            int from = r.num("userId");
            Map<String, Object> apply = null;
            for (Map<String, Object> a : store.table("friendApply").values())
                if (i(a.get("sender_id")) == from && i(a.get("receiver_id")) == r.uid && i(a.get("status")) == 0)
                    apply = a;
            if (apply == null)
                return fail("没有该用户的好友申请");
            apply.put("status", 1);
            store.addFriends(from, r.uid);
            store.appMsg(List.of(from), r.uid, "sys", "user/agreeAddFriend", i(apply.get("id")),
                    s(r.user.get("name")) + "同意了您的好友申请", r.str("comment"));
            return ok();
        });

        api.onOpen("sys", "user/regist", r -> {
            Map<String, Object> org = null;
            for (Map<String, Object> o : store.orgs.values())
                if (s(o.get("code")).equalsIgnoreCase(r.str("orgCode")))
                    org = o;
            if (org == null)
                return fail("组织代码不存在");
            if (r.str("name").isEmpty() || r.str("password").isEmpty())
                return fail("请输入用户名和密码");
            for (Map<String, Object> u : store.users.values()) {
                if (!r.str("mobile").isEmpty() && r.str("mobile").equals(u.get("mobile")))
                    return fail("该手机号已注册");
                if (i(u.get("org_id")) == i(org.get("id")) && r.str("name").equalsIgnoreCase(s(u.get("loginname"))))
                    return fail("该用户名已存在");
            }
            int id = store.nextId("user");
            store.users.put(id, map("id", id, "org_id", i(org.get("id")), "loginname", r.str("name"), "password", r.str("password"),
                    "name", r.has("nickname") ? r.str("nickname") : r.str("name"), "code", "", "sex", r.num("sex"),
                    "mobile", r.str("mobile"), "email", "", "post", "", "motto", "", "deps", new ArrayList<>()));
            return ok();
        });

        api.on("sys", "user/updateSelfContact", r -> {
            r.user.put("mobile", r.str("mobile"));
            r.user.put("email", r.str("email"));
            return ok();
        });

        api.on("sys", "user/updateSelfMotto", r -> {
            r.user.put("motto", r.str("motto"));
            return ok();
        });

        api.on("sys", "user/updateSelfPwd", r -> {
            String old = s(r.user.get("password"));
            if (!old.equals(r.str("oldPwd")) && !Store.md5(old).equalsIgnoreCase(r.str("oldPwd")))
                return fail("原密码错误");
            if (r.str("newPwd").isEmpty())
                return fail("新密码不能为空");
            r.user.put("password", r.str("newPwd"));
            return ok();
        });

        // ---------------------------------------------------------------- groups
        api.on("sys", "group/add", r -> {
            String type = r.has("type") ? r.str("type") : "user";
            List<Integer> members = new ArrayList<>();
            members.add(r.uid);
            for (int id : r.ids("userIdList"))
                if (!members.contains(id) && store.user(id) != null)
                    members.add(id);
            String name = r.str("name");
            if (name.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (int k = 0; k < Math.min(3, members.size()); k++)
                    names.add(store.name(members.get(k)));
                name = String.join("、", names);
            }
            int id = store.nextId("group");
            Map<String, Object> g = map("id", id, "name", name, "type", type, "user_id", r.uid, "users", members);
            store.groups.put(id, g);
            if (!"temp".equals(type))
                for (int uid : members)
                    store.favorites(uid).add(id);
            return ok("groupId", id, "groupName", name);
        });

        api.on("sys", "group/get", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            Map<String, Object> reply = ok("group", groupView(g));
            if (g.get("app_code") != null) {
                for (Map<String, Object> a : Store.maps(store.seed.get("apps")))
                    if (s(a.get("app_code")).equals(s(g.get("app_code"))))
                        reply.put("app", map("app_id", a.get("app_id"), "app_name", a.get("app_name"),
                                "url_phone_detail", s(a.get("url_phone_detail")).replace("{appDataId}", s(g.get("app_data_id")))));
            }
            return reply;
        });

        api.on("sys", "group/getUserList", r -> {
            List<Integer> members = store.groupMembers(r.has("groupType") ? r.str("groupType") : "user", r.num("groupId"));
            if (members == null)
                return fail("请输入正确的群组编号");
            List<Object> users = new ArrayList<>();
            for (int id : members)
                if (store.user(id) != null)
                    users.add(store.userView(store.user(id)));
            return ok("users", users);
        });

        api.on("sys", "group/addUser", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            List<Integer> members = ids(g.get("users"));
            if (!members.contains(r.uid))
                return fail("您不是该群组成员");
            for (int id : r.ids("userIdList"))
                if (!members.contains(id) && store.user(id) != null) {
                    members.add(id);
                    if (!"temp".equals(g.get("type")))
                        store.favorites(id).add(i(g.get("id")));
                }
            g.put("users", members);
            return ok("groupName", g.get("name"), "group", groupView(g));
        });

        api.on("sys", "group/deleteUser", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            if (i(g.get("user_id")) != r.uid)
                return fail("只有群主可以移除成员");
            List<Integer> members = ids(g.get("users"));
            members.removeAll(r.ids("userIdList"));
            members.remove((Integer) r.uid);
            members.add(0, r.uid);
            g.put("users", members);
            return ok("groupName", g.get("name"), "group", groupView(g));
        });

        api.on("sys", "group/update", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            if (!ids(g.get("users")).contains(r.uid))
                return fail("您不是该群组成员");
            if (r.str("name").trim().isEmpty())
                return fail("群组名称不能为空");
            g.put("name", r.str("name").trim());
            return ok("groupName", g.get("name"));
        });

        api.on("sys", "group/delete", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            if (i(g.get("user_id")) != r.uid)
                return fail("只有群主可以解散群组");
            store.groups.remove(i(g.get("id")));
            return ok();
        });

        api.on("sys", "group/quit", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null)
                return fail("请输入正确的群组编号");
            List<Integer> members = ids(g.get("users"));
            members.remove((Integer) r.uid);
            store.favorites(r.uid).remove(i(g.get("id")));
            if (members.size() < 3)
                store.groups.remove(i(g.get("id")));
            else if (i(g.get("user_id")) == r.uid)
                g.put("user_id", members.get(0));
            g.put("users", members);
            return ok();
        });

        api.on("sys", "group/favorite", r -> {
            Map<String, Object> g = store.groups.get(r.num("groupId"));
            if (g == null || !ids(g.get("users")).contains(r.uid))
                return fail("请输入正确的群组编号");
            store.favorites(r.uid).add(i(g.get("id")));
            return ok("group", groupView(g));
        });

        api.on("sys", "group/cancelFavorite", r -> {
            store.favorites(r.uid).remove(r.num("groupId"));
            return ok();
        });

        // ---------------------------------------------------------------- roles
        api.on("sys", "role/get", r -> {
            Map<String, Object> role = store.roles.get(r.has("id") ? r.num("id") : r.num("roleId"));
            if (role == null)
                return fail("角色不存在");
            return ok("role", map("id", i(role.get("id")), "name", role.get("name"), "type", s(role.get("type")),
                    "description", s(role.get("description")), "users", ids(role.get("users")),
                    "allow_apply_join", i(role.get("allow_apply_join"))));
        });

        api.on("sys", "role/applyJoin", r -> {
            Map<String, Object> role = store.roles.get(r.num("roleId"));
            if (role == null)
                return fail("角色不存在");
            if (ids(role.get("users")).contains(r.uid))
                return fail("您已经是该角色的成员");
            if (i(role.get("allow_apply_join")) != 1)
                return fail("该角色不允许申请加入");
            Map<String, Object> apply = store.insert("roleApply", map("sender_id", r.uid, "role_id", i(role.get("id")),
                    "content", r.has("content") ? r.str("content") : "申请加入" + role.get("name"), "send_time", Store.now(), "status", 0));
            int manager = i(role.get("manager_id"));
            if (store.user(manager) != null)
                store.appMsg(List.of(manager), r.uid, "sys", "role/applyJoin", i(apply.get("id")),
                        s(r.user.get("name")) + "申请加入" + role.get("name"), s(apply.get("content")));
            return ok();
        });

        api.on("sys", "role/getApplyJoinList", r -> {
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> a : store.table("roleApply").descendingMap().values()) {
                Map<String, Object> role = store.roles.get(i(a.get("role_id")));
                if (role != null && i(role.get("manager_id")) == r.uid && i(a.get("status")) == 0) {
                    Map<String, Object> row = applyRow(store, a);
                    row.put("role_id", i(role.get("id")));
                    row.put("role_name", role.get("name"));
                    rows.add(row);
                }
            }
            return ok("rows", rows);
        });

        api.on("sys", "role/agreeJoin", r -> {
            Map<String, Object> role = store.roles.get(r.num("roleId"));
            if (role == null)
                return fail("角色不存在");
            if (i(role.get("manager_id")) != r.uid)
                return fail("您不是该角色的管理员");
            int applicant = r.num("userId");
            List<Integer> members = ids(role.get("users"));
            if (!members.contains(applicant))
                members.add(applicant);
            role.put("users", members);
            for (Map<String, Object> a : store.table("roleApply").values())
                if (i(a.get("sender_id")) == applicant && i(a.get("role_id")) == i(role.get("id")))
                    a.put("status", 1);
            store.appMsg(List.of(applicant), r.uid, "sys", "role/agreeJoin", i(role.get("id")),
                    "您已加入" + role.get("name"), i(role.get("id")) + "," + role.get("name"));
            return ok();
        });

        // ---------------------------------------------------------------- personal contacts
        api.on("contacts", "getListGroup", r -> ok("rows", ownRows(store, "contactGroup", r.uid, null)));
        api.on("contacts", "addGroup", r -> {
            if (r.str("name").trim().isEmpty())
                return fail("分组名称不能为空");
            return ok("id", store.insert("contactGroup", map("user_id", r.uid, "name", r.str("name").trim())).get("id"));
        });
        api.on("contacts", "updateGroup", r -> {
            Map<String, Object> g = own(store, "contactGroup", r);
            if (g == null)
                return fail("分组不存在");
            g.put("name", r.str("name"));
            return ok();
        });
        api.on("contacts", "deleteGroup", r -> {
            Map<String, Object> g = own(store, "contactGroup", r);
            if (g == null)
                return fail("分组不存在");
            if (!ownRows(store, "contact", r.uid, i(g.get("id"))).isEmpty())
                return fail("该分组下还有联系人，不能删除");
            store.table("contactGroup").remove(i(g.get("id")));
            return ok();
        });
        api.on("contacts", "getList", r -> ok("rows", ownRows(store, "contact", r.uid, r.has("group_id") ? r.num("group_id") : null)));
        api.on("contacts", "add", r -> {
            Map<String, Object> c = new LinkedHashMap<>(r.args);
            c.remove("sessionId");
            c.put("user_id", r.uid);
            c.put("group_id", r.num("group_id"));
            return ok("id", store.insert("contact", c).get("id"));
        });
        api.on("contacts", "update", r -> {
            Map<String, Object> c = own(store, "contact", r);
            if (c == null)
                return fail("联系人不存在");
            for (Map.Entry<String, Object> e : r.args.entrySet())
                if (!e.getKey().equals("sessionId") && !e.getKey().equals("id"))
                    c.put(e.getKey(), e.getKey().equals("group_id") ? i(e.getValue()) : e.getValue());
            return ok();
        });
        api.on("contacts", "delete", r -> {
            Map<String, Object> c = own(store, "contact", r);
            if (c == null)
                return fail("联系人不存在");
            store.table("contact").remove(i(c.get("id")));
            return ok();
        });
    }

    private static Map<String, Object> applyRow(Store store, Map<String, Object> a) {
        Map<String, Object> sender = store.user(i(a.get("sender_id")));
        return map("id", i(a.get("id")), "sender_id", i(a.get("sender_id")), "sender_name", sender == null ? "" : sender.get("name"),
                "sender_sex", sender == null ? 0 : i(sender.get("sex")), "head_id", sender == null ? 0 : i(sender.get("head_id")),
                "head_code", "", "content", s(a.get("content")), "send_time", a.get("send_time"), "status", i(a.get("status")));
    }

    private static Map<String, Object> own(Store store, String table, HttpApi.Req r) {
        Map<String, Object> row = store.table(table).get(r.num("id"));
        return row != null && i(row.get("user_id")) == r.uid ? row : null;
    }

    private static List<Object> ownRows(Store store, String table, int uid, Integer groupId) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : store.table(table).values())
            if (i(row.get("user_id")) == uid && (groupId == null || i(row.get("group_id")) == groupId))
                rows.add(row);
        return rows;
    }
}
