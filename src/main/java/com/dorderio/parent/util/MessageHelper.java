package com.dorderio.parent.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.db.Msg_read;
import com.dorderio.parent.db.Msg_readDao;
import com.dorderio.parent.im.messages.AppMsg;
import com.dorderio.parent.im.messages.ChatMsg;
import com.dorderio.parent.im.messages.FileMsg;
import com.dorderio.parent.im.model.Group;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.more.App;
import com.readystatesoftware.viewbadger.BadgeView;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers for the local messages: the conversation rows (msg_group) of the message list,
 * notifications, badges, and sending chat messages and files.
 */
public class MessageHelper {

    // 消息传输状态
    public static final int Transfer_status_no = 0;
    public static final int Transfer_status_working = 1;
    public static final int Transfer_status_success = 2;
    public static final int Transfer_status_fail = 3;

    // 通知标签：聊天通知为 前缀+群组类型（单聊为 Group_No），应用通知为 前缀+应用代码
    public static final String NotificationTag_Chat_GROUPBASE = "chat_";
    public static final String NotificationTag_Chat_Group_No = NotificationTag_Chat_GROUPBASE + "no_group";
    public static final String NotificationTag_APPBASE = "app_";

    private static final String NotificationChannel_Msg = "msg";

    /**
     * Raw JSON of the app message about to be notified; NotifyMsg(AppMsg) hands it on as the
     * notification's args and clears it.
     */
    private static String content;

    /**
     * view_status of the next notice message; 1 when the user did the action himself.
     */
    private static int messageStatus = 0;

    public static void setContent(String msg) {
        content = msg;
    }

    public static void setMessageStatus(int status) {
        messageStatus = status;
    }

    // ---------------------------------------------------------------- 消息

    public static Msg loadMsgById(String id, Context context) {
        return DBHelper.getSession(context, false).getMsgDao().load(id);
    }

    public static Msg loadMsgByServerId(int serverId, Context context) {
        QueryBuilder<Msg> qb = DBHelper.getSession(context, false).getMsgDao().queryBuilder();
        Local_user cu = Utility.GetApplication(context).getCurrentUser(false);
        if (cu != null && cu.getUser_id() != null) {
            qb.where(MsgDao.Properties.User_id.eq(cu.getUser_id()));
        }
        return qb.where(MsgDao.Properties.Server_id.eq(serverId)).limit(1).unique();
    }

    public static void UpdateMsg(Msg msg, Context context) {
        DBHelper.getSession(context, false).getMsgDao().update(msg);
    }

    /**
     * A transfer still marked working when the app starts was cut off: it becomes failed, so it
     * can be sent or fetched again.
     */
    public static void repairMsgTransferStatus(Context context) {
        SQLiteDatabase db = DBHelper.getSession(context, false).getDatabase();
        Object[] args = new Object[]{Transfer_status_fail, Transfer_status_working};
        db.execSQL("update msg set transfer_status=? where transfer_status=?", args);
        db.execSQL("update msg set thumbnail_transfer_status=? where thumbnail_transfer_status=?", args);
    }

    /**
     * A voice still marked playing (1) when the app starts is set back to played (2).
     */
    public static void repairMsgPlayStatus(Context context) {
        DBHelper.getSession(context, false).getDatabase().execSQL(
                "update msg set play_status=? where play_status=? and content_type=?", new Object[]{2, 1, "voice"});
    }

    /**
     * Ids of the members who have read the group message serverId (read receipts in msg_read).
     */
    public static List<Integer> getMsgReadLists(Context context, int serverId) {
        List<Integer> list = new ArrayList<Integer>();
        QueryBuilder<Msg_read> qb = DBHelper.getSession(context, false).getMsg_readDao().queryBuilder();
        Local_user cu = Utility.GetApplication(context).getCurrentUser(false);
        if (cu != null && cu.getUser_id() != null) {
            qb.where(Msg_readDao.Properties.User_id.eq(cu.getUser_id()));
        }
        for (Msg_read read : qb.where(Msg_readDao.Properties.Msg_id.eq(serverId)).list()) {
            if (read.getReceiver_id() != null && !list.contains(read.getReceiver_id())) {
                list.add(read.getReceiver_id());
            }
        }
        return list;
    }

    /**
     * Sends a text-like chat message (text, location, emoticons) through sys/sendChatMsg, stores
     * the server id and result, refreshes its conversation and broadcasts sendChatMsgSuccess
     * (args = local id, serverId, receiversCount) or sendChatMsgFail (args = local id). Runs on
     * the caller's worker thread.
     */
    public static void sendChatMsg(MeansApplication app, Msg msg) {
        Context context = app.getApplicationContext();
        try {
            HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
            if (TextUtils.isEmpty(msg.getGroup_type())) {
                args.put("receiverId", msg.getReceiver_id());
            } else {
                args.put("groupType", msg.getGroup_type());
                args.put("groupId", msg.getGroup_id());
            }
            args.put("content", msg.getContent());
            args.put("contentType", msg.getContent_type());
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "sendChatMsg", args, app);
            if (resMap.get("code").toString().equals("0")) {
                msg.setServer_id(Integer.parseInt(resMap.get("msgId").toString()));
                msg.setReceivers_count(Integer.parseInt(resMap.get("receiversCount").toString()));
                msg.setTransfer_status(Transfer_status_success);
                UpdateMsg(msg, context);
                saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(), msg.getReceiver_id(), app);
                BroadcastHelper.getInstance().sendNativeBroadcast(context, BroadcastHelper.NativeBroadcast_SendChatMsgSuccess,
                        new String[]{"args", "serverId", "receiversCount"},
                        new String[]{msg.getId(), msg.getServer_id().toString(), msg.getReceivers_count().toString()});
                return;
            }
            Utility.DebugMsg("发送聊天消息失败：" + resMap.get("message"));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        try {
            msg.setTransfer_status(Transfer_status_fail);
            UpdateMsg(msg, context);
            saveMsgGroup(msg.getType(), msg.getApp_code(), msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(), msg.getReceiver_id(), app);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        BroadcastHelper.getInstance().sendNativeBroadcast(context, BroadcastHelper.NativeBroadcast_SendChatMsgFail,
                new String[]{"args"}, new String[]{msg.getId()});
    }

    /**
     * Sends a stored file message (image, voice, video, file) over the file socket; the sender's
     * listener keeps the row and the chatFile* broadcasts up to date.
     */
    public static void sendFile(MeansApplication app, Msg msg) {
        IMHelper.sendFile(app, msg.getReceiver_id(), msg.getFile_path(), msg.getContent_type(), msg.getId(),
                msg.getSeconds() == null ? 0 : msg.getSeconds(), msg.getGroup_type(),
                msg.getGroup_id() == null ? 0 : msg.getGroup_id());
    }

    /**
     * Stores a notice line ("您将…加入群聊") in a chat at the server's time.
     */
    public static void insertNoticeMessage(MeansApplication app, String text, String groupType, Integer groupId,
                                           String groupName, Integer senderId) {
        insertNoticeMessage(app, ServerHelper.GetServerTime(app), text, groupType, groupId, groupName, senderId);
    }

    /**
     * Stores a notice line in a group chat, or without groupType in the chat with senderId, then
     * refreshes the conversation and broadcasts chatMsg.
     */
    public static void insertNoticeMessage(MeansApplication app, Date sendTime, String text, String groupType,
                                           Integer groupId, String groupName, Integer senderId) {
        try {
            Local_user cu = app.getCurrentUser(false);
            boolean isGroup = !TextUtils.isEmpty(groupType);
            Msg msg = new Msg();
            msg.setId(Utility.GetGUID());
            msg.setType("im_msg");
            msg.setContent_type("notice");
            msg.setContent(text);
            msg.setDirectiond("in");
            msg.setCreate_time(new Date());
            msg.setMsg_time(sendTime == null ? new Date() : sendTime);
            msg.setOrg_id(cu.getOrg_id());
            msg.setUser_id(cu.getUser_id());
            msg.setSender_id(senderId);
            if (isGroup) {
                msg.setGroup_type(groupType);
                msg.setGroup_id(groupId);
                msg.setGroup_name(groupName);
            } else {
                msg.setReceiver_id(cu.getUser_id());
            }
            msg.setView_status(messageStatus);
            msg.setPlay_status(2);
            msg.setTransfer_status(Transfer_status_success);
            messageStatus = 0;
            DBHelper.getSession(app.getApplicationContext(), false).getMsgDao().insert(msg);

            saveMsgGroup("im_msg", null, msg.getGroup_type(), msg.getGroup_id(), groupName, isGroup ? null : senderId, app);
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.chatMsg", Utility.CreateGson().toJson(msg));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // ---------------------------------------------------------------- 会话分组

    /**
     * Chat conversation (im_msg, im_file): one-to-one with otherId when groupType is empty,
     * otherwise the group. For "app_msg" the conversation is the app's, as in the 10-argument
     * form with isMsgGroup.
     */
    public static void saveMsgGroup(String type, String appCode, String groupType, Integer groupId, String groupName,
                                    Integer otherId, MeansApplication app) {
        saveMsgGroup(type, appCode, true, null, null, groupType, groupId, groupName, otherId, app);
    }

    public static void saveMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId, String groupType,
                                    Integer groupId, String groupName, Integer otherId, MeansApplication app) {
        saveMsgGroup(type, appCode, isMsgGroup, recordId, null, groupType, groupId, groupName, otherId, app);
    }

    /**
     * Rebuilds one row of the message list from the newest message of its conversation: content,
     * sender, time, transfer status and the count of unread (view_status 0) messages. An app's
     * messages form one conversation per appCode when isMsgGroup, else one per recordId. The row
     * is deleted when the conversation has no message left. Pin time and creation time stay.
     */
    public static void saveMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId, String appDataType,
                                    String groupType, Integer groupId, String groupName, Integer otherId, MeansApplication app) {
        try {
            Local_user cu = app.getCurrentUser(false);
            DaoSession session = DBHelper.getSession(app.getApplicationContext(), false);
            MsgDao msgDao = session.getMsgDao();
            QueryBuilder<Msg> qb = msgDao.queryBuilder();
            boolean isApp = type.equals("app_msg");
            boolean isGroup = !TextUtils.isEmpty(groupType);
            WhereCondition where = MsgDao.Properties.User_id.eq(cu.getUser_id());
            if (isApp) {
                where = qb.and(where, MsgDao.Properties.Type.eq(type), MsgDao.Properties.App_code.eq(appCode));
                if (!isMsgGroup) {
                    where = qb.and(where, recordId == null ? MsgDao.Properties.Record_id.isNull() : MsgDao.Properties.Record_id.eq(recordId));
                }
            } else {
                where = qb.and(where, MsgDao.Properties.Type.notEq("app_msg"));
                if (isGroup) {
                    where = qb.and(where, MsgDao.Properties.Group_type.eq(groupType), MsgDao.Properties.Group_id.eq(groupId));
                } else {
                    where = qb.and(where, qb.or(MsgDao.Properties.Receiver_id.eq(otherId), MsgDao.Properties.Sender_id.eq(otherId)),
                            MsgDao.Properties.Group_type.isNull());
                }
            }
            Msg last = qb.where(where).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time, MsgDao.Properties.Server_id).limit(1).unique();
            long unread = msgDao.queryBuilder().where(where, MsgDao.Properties.View_status.eq(0)).count();

            Msg_groupDao groupDao = session.getMsg_groupDao();
            Msg_group group = loadMsgGroup(type, appCode, isMsgGroup, recordId, groupType, groupId, otherId, cu.getUser_id(), app);
            if (last == null) {
                if (group != null) {
                    groupDao.delete(group);
                }
                return;
            }
            boolean isNew = group == null;
            if (isNew) {
                group = new Msg_group();
                group.setId(Utility.GetGUID());
                group.setUser_id(cu.getUser_id());
                group.setCreate_time(new Date());
                group.setTop_flag(0);
            }
            group.setType(type);
            group.setApp_code(appCode);
            group.setApp_data_type(appDataType != null ? appDataType : last.getApp_data_type());
            group.setRecord_id(recordId != null ? recordId : last.getRecord_id());
            group.setTemplateId(last.getTemplateId());
            group.setGroup_type(isGroup ? groupType : null);
            group.setGroup_id(isGroup ? groupId : null);
            group.setOther_id(isGroup && !isApp ? null : otherId);
            if (!TextUtils.isEmpty(groupName)) {
                group.setName(groupName);
            } else if (TextUtils.isEmpty(group.getName())) {
                group.setName(isApp ? last.getGroup_name() : getMsgGroupName(app, groupType, groupId, null, otherId));
            }
            group.setContent(last.getContent());
            group.setContent_type(last.getContent_type());
            group.setDirectiond(last.getDirectiond());
            group.setSender_id(last.getSender_id());
            group.setSender_name(last.getSender_name());
            group.setTransfer_status(last.getTransfer_status());
            group.setMsg_time(last.getMsg_time() != null ? last.getMsg_time() : last.getCreate_time());
            group.setUnread_count((int) unread);
            if (isNew) {
                groupDao.insert(group);
            } else {
                groupDao.update(group);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * The message-list row of a conversation, keyed as in saveMsgGroup; null when there is none.
     */
    public static Msg_group loadMsgGroup(String type, String appCode, boolean isMsgGroup, Integer recordId, String groupType,
                                         Integer groupId, Integer otherId, Integer userId, MeansApplication app) {
        Msg_group msgGroup = null;
        try {
            Msg_groupDao dao = DBHelper.getSession(app.getApplicationContext(), false).getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            WhereCondition where = Msg_groupDao.Properties.User_id.eq(userId);
            if (type.equals("app_msg")) {
                where = qb.and(where, Msg_groupDao.Properties.Type.eq(type), Msg_groupDao.Properties.App_code.eq(appCode));
                if (!isMsgGroup) {
                    where = qb.and(where, recordId == null ? Msg_groupDao.Properties.Record_id.isNull() : Msg_groupDao.Properties.Record_id.eq(recordId));
                }
            } else {
                where = qb.and(where, Msg_groupDao.Properties.Type.in("im_msg", "im_file"));
                if (TextUtils.isEmpty(groupType)) {
                    where = qb.and(where, Msg_groupDao.Properties.Group_type.isNull(), Msg_groupDao.Properties.Other_id.eq(otherId));
                } else {
                    where = qb.and(where, Msg_groupDao.Properties.Group_type.eq(groupType), Msg_groupDao.Properties.Group_id.eq(groupId));
                }
            }
            msgGroup = qb.where(where).limit(1).unique();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return msgGroup;
    }

    /**
     * Title of a chat: the given group name, else the user's name for a one-to-one chat, or the
     * department, role or own group's name.
     */
    @SuppressWarnings("unchecked")
    public static String getMsgGroupName(MeansApplication app, String groupType, Integer groupId, String groupName, Integer otherId) {
        if (!TextUtils.isEmpty(groupName)) {
            return groupName;
        }
        if (TextUtils.isEmpty(groupType)) {
            return UserHelper.getUserNameById(otherId, app, null);
        }
        String name = null;
        try {
            String key = groupType.equals("dep") ? "deps" : groupType.equals("role") ? "roles" : null;
            if (key != null && app.getOrg() != null && app.getOrg().get(key) != null) {
                HashMap<String, Object> group = (HashMap<String, Object>) ((HashMap<String, Object>) app.getOrg().get(key)).get(groupId + "");
                if (group != null && group.get("name") != null) {
                    name = group.get("name").toString();
                }
            } else {
                HashMap<String, Group> groups = app.getCurrentUser(false).getGroups();
                if (groups != null && groups.get(groupId + "") != null) {
                    name = groups.get(groupId + "").getName();
                }
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        return name;
    }

    // ---------------------------------------------------------------- 通知

    public static void NotifyMsg(ChatMsg msg, MeansApplication app) {
        notifyChat(msg, chatText(msg.getContentType(), msg.getContent()), app);
    }

    public static void NotifyMsg(FileMsg msg, MeansApplication app) {
        notifyChat(msg, chatText(msg.getFileType(), msg.getFileName()), app);
    }

    /**
     * Notifies an app message with text; the args are the raw JSON given to setContent before.
     */
    public static void NotifyMsg(AppMsg msg, MeansApplication app) {
        String args = content;
        content = null;
        if (TextUtils.isEmpty(msg.getMessage())) {
            return;
        }
        App theApp = app.appMap == null ? null : app.appMap.get(msg.getAppCode());
        String title = theApp != null ? theApp.getApp_name() : msg.getAppName();
        notify(app, NotificationTag_APPBASE + msg.getAppCode(), theApp != null ? theApp.getId() : 0,
                TextUtils.isEmpty(title) ? app.getString(R.string.app_name) : title, msg.getMessage(),
                args != null ? args : Utility.CreateGson().toJson(msg));
    }

    private static void notifyChat(ChatMsg msg, String text, MeansApplication app) {
        Local_user cu = app.getCurrentUser(false);
        if (cu != null && cu.getUser_id() != null && cu.getUser_id().intValue() == msg.getSenderId()) {
            return;
        }
        if (TextUtils.isEmpty(msg.getGroupType())) {
            notify(app, NotificationTag_Chat_Group_No, msg.getSenderId(), msg.getSenderName(), text, Utility.CreateGson().toJson(msg));
        } else {
            notify(app, NotificationTag_Chat_GROUPBASE + msg.getGroupType(), msg.getGroupId(),
                    getMsgGroupName(app, msg.getGroupType(), msg.getGroupId(), msg.getGroupName(), null),
                    msg.getSenderName() + ": " + text, Utility.CreateGson().toJson(msg));
        }
    }

    private static String chatText(String contentType, String text) {
        if ("image".equals(contentType)) {
            return "[图片]";
        } else if ("voice".equals(contentType)) {
            return "[语音]";
        } else if ("video".equals(contentType)) {
            return "[小视频]";
        } else if ("location".equals(contentType)) {
            return "[位置]";
        } else if ("file".equals(contentType)) {
            return "[文件]" + text;
        } else if ("call".equals(contentType)) {
            return "[通话]";
        }
        return text;
    }

    /**
     * Posts one notification (replacing the last one of the same tag and id) that opens the main
     * screen with the extras fromNotify, notifyTag, notifyId and args. Nothing is posted when the
     * user turned notifications off; inside the no-disturb time it is silent.
     */
    private static void notify(MeansApplication app, String tag, int id, String title, String text, String args) {
        HashMap<String, Local_setting> settings = app.getCurrentUser(false) == null ? null : app.getCurrentUser(false).settings;
        boolean silent = false;
        boolean vibrate = false;
        if (settings != null) {
            if (settings.get("notify") != null && !Boolean.parseBoolean(settings.get("notify").getValue())) {
                return;
            }
            silent = isNoDisturb(settings.get("noDisturb"), settings.get("noDisturbStart"), settings.get("noDisturbEnd"));
            vibrate = settings.get("notifyVibrating") != null && Boolean.parseBoolean(settings.get("notifyVibrating").getValue());
        }
        Intent intent = new Intent(app, TaskmsgActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotify", true);
        intent.putExtra("notifyTag", tag);
        intent.putExtra("notifyId", id);
        intent.putExtra("args", args);
        PendingIntent pi = PendingIntent.getActivity(app, (tag + id).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NotificationChannel_Msg,
                    app.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(app, NotificationChannel_Msg);
        } else {
            builder = new Notification.Builder(app);
        }
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi);
        if (!silent) {
            builder.setDefaults(Notification.DEFAULT_SOUND | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }
        nm.notify(tag, id, builder.build());
    }

    public static void cancelNotification(Context context, String tag, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, id);
    }

    /**
     * True while no-disturb is on and the time of day lies between start and end ("HH:mm"; a
     * window past midnight such as 22:00-08:00 is allowed). Without both times it covers the day.
     */
    public static boolean isNoDisturb(Local_setting noDisturb, Local_setting start, Local_setting end) {
        if (noDisturb == null || !Boolean.parseBoolean(noDisturb.getValue())) {
            return false;
        }
        if (start == null || end == null || TextUtils.isEmpty(start.getValue()) || TextUtils.isEmpty(end.getValue())) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = toMinute(start.getValue());
        int to = toMinute(end.getValue());
        return from <= to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    private static int toMinute(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /**
     * The user's setting "notifyPcOnline": when true, messages that arrive while the PC client is
     * online are taken as read on the phone.
     */
    public static boolean isNotifyPcOnline(MeansApplication app) {
        Local_user cu = app.getCurrentUser(false);
        Local_setting setting = cu == null || cu.settings == null ? null : cu.settings.get("notifyPcOnline");
        return setting != null && Boolean.parseBoolean(setting.getValue());
    }

    // ---------------------------------------------------------------- 角标

    /**
     * Shows the unread count of all conversations on the message tab.
     */
    public static void badgeMsg(MeansApplication app) {
        int count = 0;
        try {
            Local_user cu = app.getCurrentUser(false);
            List<Msg_group> groups = DBHelper.getSession(app.getApplicationContext(), false).getMsg_groupDao().queryBuilder()
                    .where(Msg_groupDao.Properties.User_id.eq(cu.getUser_id()), Msg_groupDao.Properties.Unread_count.gt(0)).list();
            for (Msg_group group : groups) {
                count += group.getUnread_count();
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        showBadge(app, 0, count);
    }

    public static void badgeRenxin(MeansApplication app, int count) {
        showBadge(app, 1, count);
    }

    public static void badgeWorkcircle(MeansApplication app, int count) {
        showBadge(app, 2, count);
    }

    public static void badgeMore(MeansApplication app, int count) {
        showBadge(app, 3, count);
    }

    /**
     * Sets one of the main screen's tab badges (0 message, 1 renxin, 2 workcircle, 3 more) on its
     * thread; a hidden tab has no badge and is skipped.
     */
    private static void showBadge(final MeansApplication app, final int which, final int count) {
        final TaskmsgActivity main = app.mainActivity;
        if (main == null || main.handler == null) {
            return;
        }
        main.handler.post(new Runnable() {
            @Override
            public void run() {
                BadgeView badge = which == 0 ? main.badgeMsg : which == 1 ? main.badgeRenxin
                        : which == 2 ? main.badgeWorkcircle : main.badgeMore;
                if (badge == null) {
                    return;
                }
                if (count > 0) {
                    badge.setText(count > 99 ? "99+" : String.valueOf(count));
                    badge.show();
                } else {
                    badge.hide();
                }
            }
        });
    }
}
