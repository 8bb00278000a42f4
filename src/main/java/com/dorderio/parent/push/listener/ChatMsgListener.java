/*
 * Stores chat push messages with the same duplicate check as AppMsgListener and adds the group and
 * sender fields. A background thread then decides how to alert the user. After two seconds it
 * clears the DAO session cache and reloads the row. It posts a notification if the row is still
 * unread, the app is in the background or the screen is locked. Otherwise, for messages from other
 * users, it may only vibrate, according to the user's settings.
 */
package com.dorderio.parent.push.listener;

import android.content.Context;
import android.os.Vibrator;

import com.google.gson.Gson;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.im.messages.ChatMsg;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.db.DaoSession;
import com.dorderio.parent.push.db.Msg;
import com.dorderio.parent.push.db.MsgDao;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DeviceHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

import java.util.Date;
import java.util.HashMap;

/**
 * Only the constructor chain is shared; onReceiveMsg replaces the parent's parsing and storing
 * entirely.
 */
public class ChatMsgListener extends AppMsgListener {
    public ChatMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        try {
            Gson gson = Utility.CreateGson();
            final ChatMsg msgChat = gson.fromJson(msg,ChatMsg.class);

            final DaoSession session = DBHelper.getPushSession(service,true);
            final MsgDao dao = session.getMsgDao();

            // Same duplicate check as AppMsgListener: a row already stored for this server id and
            // user stops all further handling.
            Msg dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgChat.getId()),MsgDao.Properties.User_id.eq(service.getLoginUserId())).unique();

            if(dbMsg == null)
            {
                dbMsg = new Msg();

                final String id = Utility.GetGUID();
                dbMsg.setId(id);
                dbMsg.setContent(msg);
                dbMsg.setType(msgChat.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(msgChat.getSendtime());

                dbMsg.setServer_id(msgChat.getId());
                dbMsg.setUser_id(service.getLoginUserId());
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);

                dbMsg.setGroup_type(msgChat.getGroupType());
                dbMsg.setGroup_id(msgChat.getGroupId());
                dbMsg.setSender_id(msgChat.getSenderId());

                dao.insert(dbMsg);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait means that any change to view_status made within these two
                            // seconds is seen by the reload below.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }
                        // Clearing the session drops its cached entities, so the query reads
                        // view_status from the database rather than returning the object inserted
                        // above.
                        session.clear();
                        Msg pushMsg = dao.queryBuilder().where(MsgDao.Properties.Id.eq(id)).unique();
                        // A notification is posted if any one of these holds. A row that has been
                        // deleted falls through to this test only through the background or
                        // lock-screen checks.
                        if((pushMsg != null && pushMsg.getView_status() == 0) || ApplicationHelper.isBackground(service) || DeviceHelper.isLockScreenOn(service))
                        {
                            MessageHelper.NotifyMsg(msgChat, Utility.GetApplication(service));
                        }else if(pushMsg !=null && service != null && pushMsg.getSender_id().intValue() != service.getLoginUserId().intValue()){
                            HashMap<String, Local_setting> settings = Utility.GetApplication(service).getCurrentUser(false).settings;
                            Local_setting notify = settings.get("notify");
                            Local_setting noDisturb = settings.get("noDisturb");
                            Local_setting noDisturbStart = settings.get("noDisturbStart");
                            Local_setting noDisturbEnd = settings.get("noDisturbEnd");
                            Local_setting notifyVibrating = settings.get("notifyVibrating");

                            // The five settings are read without null checks, so they must exist
                            // for the current user; a failure here happens on this thread, outside
                            // the outer catch.
                            if (Boolean.parseBoolean(notify.getValue())) {
                                boolean vibrate = Boolean.parseBoolean(notifyVibrating.getValue());
                                // Do-not-disturb overrides the vibrate setting.
                                if (MessageHelper.isNoDisturb(noDisturb, noDisturbStart, noDisturbEnd)) {
                                    vibrate = false;
                                }
                                if (vibrate) {
                                    final Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                                    // A 150 ms vibration stands in for the notification in this
                                    // case.
                                    vibrator.vibrate(150);
                                }
                            }
                        }
                    }
                }).start();
            }
        }
        catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
