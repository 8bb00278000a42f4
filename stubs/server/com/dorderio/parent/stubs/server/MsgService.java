// Stand-in for the org server's message services: sys getNewMsg / receiveMsg (the offline queue), sendChatMsg, readMsg
// (read receipts as sys.ReadRet app messages), chat/revokeMsg and app/getAttachList.
package com.dorderio.parent.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.dorderio.parent.stubs.server.HttpApi.fail;
import static com.dorderio.parent.stubs.server.HttpApi.ok;
import static com.dorderio.parent.stubs.server.Store.i;
import static com.dorderio.parent.stubs.server.Store.ids;
import static com.dorderio.parent.stubs.server.Store.map;
import static com.dorderio.parent.stubs.server.Store.s;

public class MsgService {

    /** Fills the chat fields of a message to one user or a group; null when the receiver or group does not exist. */
    static List<Integer> address(Store store, Map<String, Object> m, HttpApi.Req r) {
        String groupType = r.str("groupType");
        List<Integer> receivers = store.chatReceivers(r.uid, r.get("receiverId"), groupType, r.num("groupId"));
        if (receivers == null)
            return null;
        if (groupType.isEmpty()) {
            m.put("receiverId", r.num("receiverId"));
        } else {
            List<Integer> members = store.groupMembers(groupType, r.num("groupId"));
            if (!members.contains(r.uid))
                return null;
            m.put("groupType", groupType);
            m.put("groupId", r.num("groupId"));
            m.put("groupName", store.groupName(groupType, r.num("groupId")));
        }
        m.put("receiversCount", receivers.size());
        return receivers;
    }

    static void register(HttpApi api, Store store) {
        api.on("sys", "getNewMsg", r -> {
            List<Object> list = new ArrayList<>();
            for (int id : store.pending.getOrDefault(r.uid, new TreeSet<>())) {
                Map<String, Object> m = store.msgs.get(id);
                if (m != null && list.size() < 50)
                    list.add(Store.wire(m));
            }
            return ok("msgs", list, "lastReadId", store.lastRead.getOrDefault(r.uid, 0), "pcOnline", (store.onlineStatus(r.uid) & 1) != 0);
        });

        api.on("sys", "receiveMsg", r -> {
            TreeSet<Integer> mine = store.pending.getOrDefault(r.uid, new TreeSet<>());
            List<Integer> done = r.has("msgIds") ? r.ids("msgIds") : new ArrayList<>(mine.headSet(r.num("msgId"), true));
            mine.removeAll(done);
            return ok();
        });

        api.on("sys", "sendChatMsg", r -> {
            Map<String, Object> m = store.newMsg("chatMsg", r.uid);
            List<Integer> receivers = address(store, m, r);
            if (receivers == null)
                return fail(r.has("groupType") ? "您不是该群组成员或群组不存在" : "接收人不存在");
            if (i(store.orgOf(r.user).get("disable_chat")) == 1)
                return fail("本组织已禁用聊天");
            m.put("content", r.str("content"));
            m.put("contentType", r.has("contentType") ? r.str("contentType") : "text");
            store.deliver(m, receivers);
            return ok("msgId", m.get("id"), "receiversCount", receivers.size());
        });

        api.on("sys", "readMsg", r -> {
            List<Integer> read = r.ids("msgId");
            if (read.isEmpty())
                return fail("缺少消息编号");
            int sender = r.num("receiverId");
            for (int id : read) {
                Map<String, Object> m = store.msgs.get(id);
                if (m == null || !ids(m.get("_receivers")).contains(r.uid))
                    return fail("消息不存在");
                sender = i(m.get("senderId"));
            }
            store.lastRead.merge(r.uid, java.util.Collections.max(read), Math::max);
            String type = r.has("msgType") ? r.str("msgType") : "chatMsg";
            store.appMsg(List.of(sender), r.uid, "sys.ReadRet", type, read.get(0), "", map("msgId", Store.join(read)));
            return ok();
        });

        api.on("sys", "chat/revokeMsg", r -> {
            Map<String, Object> m = store.msgs.get(r.num("msgId"));
            if (m == null || i(m.get("senderId")) != r.uid)
                return fail("只能撤回自己发送的消息");
            List<Integer> receivers = ids(m.get("_receivers"));
            for (int uid : receivers)
                store.pending.getOrDefault(uid, new TreeSet<>()).remove(i(m.get("id")));
            m.put("_revoked", true);
            store.appMsg(receivers, r.uid, "sys", "revokeChatMsg", i(m.get("id")), s(r.user.get("name")) + "撤回了一条消息", "");
            return ok();
        });

        api.on("sys", "app/getAttachList", r -> ok("attachList", attachList(store, r.str("appCode"), r.num("appDataId"))));
    }

    /** Attachments of one record of an app, as common.AttachmentElement reads them. */
    static List<Object> attachList(Store store, String appCode, int appDataId) {
        List<Object> list = new ArrayList<>();
        for (Store.FileRec f : store.files.values())
            if (appCode.equals(f.appCode) && f.appDataId == appDataId)
                list.add(attachView(store, f));
        return list;
    }

    static Map<String, Object> attachView(Store store, Store.FileRec f) {
        return map("id", f.id, "code", f.code, "name", f.name, "size", f.data.length, "upload_time", Store.format(f.time),
                "uploader_id", f.uploaderId, "uploader_name", store.name(f.uploaderId));
    }
}
