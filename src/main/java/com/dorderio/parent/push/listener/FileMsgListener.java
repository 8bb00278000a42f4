/*
 * Stores each incoming file push message once per server id and logged-in user, then two seconds
 * later, on a background thread, chooses between a full notification, a short vibration or
 * nothing. That thread shares the session, the parsed message and the new row's generated id with
 * the receiving code and re-reads the row, so the choice reflects the view status at that moment.
 * Parse and database errors on the receiving side are logged and the message is dropped.
 */
package com.dorderio.parent.push.listener;

import android.content.Context;
import android.os.Vibrator;

import com.google.gson.Gson;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.im.messages.FileMsg;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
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

public class FileMsgListener extends PushMessageListener {

    public FileMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(final String msg) {
        try {
            Gson gson = Utility.CreateGson();
            final FileMsg msgFile = gson.fromJson(msg, FileMsg.class);

            final DaoSession session = DBHelper.getPushSession(service, true);
            final MsgDao dao = session.getMsgDao();
            // The duplicate key is server id plus logged-in user; a message already stored for
            // that pair is ignored entirely, with no second insert and no notification.
            Msg dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgFile.getId()), MsgDao.Properties.User_id.eq(service.getLoginUserId())).unique();
            if (dbMsg == null) {
                Msg dbMsg2 = new Msg();
                final String id = Utility.GetGUID();
                dbMsg2.setId(id);
                dbMsg2.setContent(msg);
                dbMsg2.setType(msgFile.getType());
                dbMsg2.setCreatetime(new Date());
                dbMsg2.setSendtime(msgFile.getSendtime());
                dbMsg2.setServer_id(msgFile.getId());
                dbMsg2.setUser_id(service.getLoginUserId());
                // Both statuses start at 0; the delayed check below treats any view status other
                // than 0 as already seen.
                dbMsg2.setReceive_status(0);
                dbMsg2.setView_status(0);
                dbMsg2.setGroup_type(msgFile.getGroupType());
                dbMsg2.setGroup_id(msgFile.getGroupId());
                dbMsg2.setSender_id(msgFile.getSenderId());
                dao.insert(dbMsg2);
                // Runs off the calling thread so the two-second sleep does not hold up delivery;
                // the captured id is how the thread finds this row again.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }
                        // Cleared before the lookup by id so the thread checks the row as read
                        // after the wait, not the object inserted above.
                        session.clear();
                        Msg msg = dao.queryBuilder().where(MsgDao.Properties.Id.eq(id)).unique();
                        // Taken only when the app is in the foreground, the screen is unlocked and
                        // the row is missing or already viewed; every path inside returns, so
                        // NotifyMsg runs whenever one of these fails, e.g. an unviewed row while
                        // the app is in the background.
                        if ((msg == null || msg.getView_status().intValue() != 0) && !ApplicationHelper.isBackground(service) && !DeviceHelper.isLockScreenOn(service)) {
                            if (msg != null && service != null && msg.getSender_id().intValue() != service.getLoginUserId()) {
                                HashMap<String, Local_setting> settings = Utility.GetApplication(service).getCurrentUser(false).settings;
                                Local_setting notify = settings.get("notify");
                                Local_setting noDisturb = settings.get("noDisturb");
                                Local_setting noDisturbStart = settings.get("noDisturbStart");
                                Local_setting noDisturbEnd = settings.get("noDisturbEnd");
                                Local_setting notifyVibrating = settings.get("notifyVibrating");
                                if (Boolean.parseBoolean(notify.getValue())) {
                                    boolean vibrate = Boolean.parseBoolean(notifyVibrating.getValue());
                                    // Inside the do-not-disturb window the vibration is dropped
                                    // even when the user enabled it.
                                    if (MessageHelper.isNoDisturb(noDisturb, noDisturbStart, noDisturbEnd)) {
                                        vibrate = false;
                                    }
                                    if (vibrate) {
                                        ((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        MessageHelper.NotifyMsg(msgFile, Utility.GetApplication(service));
                    }
                }).start();
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
