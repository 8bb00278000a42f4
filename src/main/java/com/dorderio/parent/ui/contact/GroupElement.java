/*
 * Holds one group entry from the contact group lists, and gives static helpers that run a group
 * action on the server and then mirror the result on the device. Each helper sends the groupId to
 * a "sys" service endpoint. Only a response whose code is "0" triggers the local cleanup and the
 * broadcasts that make screens refresh. Any other code shows the server's message in an alert, and
 * any exception is only handed to Utility.DebugError. The helpers block on the request, and the
 * long-click listener runs them on a new thread.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.db.DaoSession;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

public class GroupElement {
    /**
     * Neither constructor sets this field. Both listeners call equals on it for entries whose type
     * is "个人群组", so it must be assigned before such a row is tapped or long-pressed. For those
     * entries it also becomes the chat or group type ("user", "temp" or "app" choose the menu).
     */
    public String itemType;
	private String name;
	/**
	 * The category label. The listeners compare it with "个人群组", "我的部门" and "系统群组".
	 */
	private String type;
	private long typeId;
	private int id;
	private boolean isMine;
	private int userCount;
    private String typeName;
    private int head_id;
    private int allow_apply_join;
    private String description;

    /**
     * Selection flag that no constructor sets, so it starts out false.
     */
    private boolean checked;

    /**
     * Deletes the group on the server and then removes this user's stored messages, the group
     * record and the in-memory entry. It ends with two broadcasts: one for the group deletion and
     * one for the contact tree.
     */
    public static void deleteGroup(final String groupType, final int groupId, final MeansApplication app, final Context context) {
        HashMap<String, Object> reqParam = new HashMap<String,Object>();
        reqParam.put("groupId",groupId);
        try {
            HashMap<String, Object> responseContentHashMap =
                    ServerHelper.RequestService("sys", "group/delete", reqParam,app);

            // A response without a "code" key makes toString throw NullPointerException. The catch
            // below swallows it, so no alert is shown.
            if (responseContentHashMap.get("code").toString().equals("0")) {
                // 从数据库中删除消息
                DaoSession daoSession = DBHelper.getSession(context,true);
                MsgDao msgDao = daoSession.getMsgDao();
                // The delete filters by current user id, group type and group id, so only this
                // user's rows for this one group go. It runs as a direct SQL delete, and any
                // MsgDao entities already loaded stay attached.
                msgDao.queryBuilder().where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // 从数据库中删除群组
                Msg_groupDao localMsgGroupDao = daoSession.getMsg_groupDao();
                // This uses the same three-part filter as the message delete, so messages and
                // group records are removed for exactly the same group.
                localMsgGroupDao.queryBuilder().where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        Msg_groupDao.Properties.Group_type.eq(groupType),Msg_groupDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // 通知界面删除群组
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.groupDelete", "");

                // 从本地用户对象中删除群组
                app.getCurrentUser(false).getGroups().remove(""+groupId);

                // 通知通讯录界面刷新列表
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
            } else
                ApplicationHelper.Alert(context, responseContentHashMap.get("message").toString());
        } catch (Exception ex) {
            // Failures are only logged. The caller gets no return value or exception to react to.
            Utility.DebugError(ex);
        }
    }

    /**
     * Follows the same steps as deleteGroup but calls "group/quit". The local cleanup and the
     * broadcasts are identical.
     */
    public static void quitGroup(final String groupType, final int groupId, final MeansApplication app, final Context context) {
        HashMap<String, Object> reqParam = new HashMap<String,Object>();
        reqParam.put("groupId",groupId);
        try {
            HashMap<String, Object> responseContentHashMap =
                    ServerHelper.RequestService("sys", "group/quit", reqParam,app);

            if (responseContentHashMap.get("code").toString().equals("0")) {
                // 从数据库中删除消息
                DaoSession daoSession = DBHelper.getSession(context,true);
                MsgDao msgDao = daoSession.getMsgDao();
                msgDao.queryBuilder().where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // 从数据库中删除群组
                Msg_groupDao localMsgGroupDao = daoSession.getMsg_groupDao();
                localMsgGroupDao.queryBuilder().where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        Msg_groupDao.Properties.Group_type.eq(groupType),Msg_groupDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // 通知界面删除群组
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.groupDelete", "");

                // 从本地用户对象中删除群组
                app.getCurrentUser(false).getGroups().remove(""+groupId);

                // 通知通讯录界面刷新列表
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
            } else
                ApplicationHelper.Alert(context, responseContentHashMap.get("message").toString());
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Only drops the group from the user's in-memory groups map and broadcasts the contact-tree
     * change. Stored messages and group records stay in the database, and no groupDelete broadcast
     * is sent.
     */
    public static void cancelFavoriteGroup(final int groupId, final MeansApplication app, final Context context) {
        HashMap<String, Object> reqParam = new HashMap<String,Object>();
        reqParam.put("groupId",groupId);
        try {
            HashMap<String, Object> responseContentHashMap =
                    ServerHelper.RequestService("sys", "group/cancelFavorite", reqParam, app);

            if (responseContentHashMap.get("code").toString().equals("0")) {
                // 从本地用户对象中删除群组
                app.getCurrentUser(false).getGroups().remove(""+groupId);

                // 通知通讯录界面刷新列表
                BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.dorderio.parent.orgStructChange", "");
            } else
                ApplicationHelper.Alert(context, responseContentHashMap.get("message").toString());
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

	/**
	 * Leaves typeName, head_id, allow_apply_join and description at null or 0.
	 */
	public GroupElement(String name, String type, long typeId, int id,int userCount, boolean isMine) {
		this.name = name;
		this.type = type;
		this.typeId = typeId;
		this.id = id;
		this.isMine = isMine;
		this.userCount = userCount;
	}
    public GroupElement(String name, String type, long typeId, int id,int userCount, boolean isMine,String typeName,int head_id,int allow_apply_join,String description) {
        this.name = name;
        this.type = type;
        this.typeId = typeId;
        this.id = id;
        this.isMine = isMine;
        this.userCount = userCount;
        this.typeName = typeName;
        this.head_id = head_id;
        this.allow_apply_join = allow_apply_join;
        this.description = description;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setIsMine(boolean isMine) {
		this.isMine = isMine;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getHead_id() {
        return head_id;
    }

    public void setHead_id(int head_id) {
        this.head_id = head_id;
    }

    public int getAllow_apply_join() {
        return allow_apply_join;
    }

    public void setAllow_apply_join(int allow_apply_join) {
        this.allow_apply_join = allow_apply_join;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
