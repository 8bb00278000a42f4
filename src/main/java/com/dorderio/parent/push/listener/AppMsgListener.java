/*
 * Turns an app push message in JSON into an AppMsg, stores it once per server id and logged-in
 * user, and posts a notification for new ones. Parsing tries AppMsg first. If Gson throws, it
 * falls back to a generic map: an org-change enable-users message is built by hand, and anything
 * else goes through AppMsgCustom, whose content map fields are copied across. Any exception along
 * the way is logged and the message is dropped.
 */
package com.dorderio.parent.push.listener;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.im.messages.AppMsg;
import com.dorderio.parent.im.messages.AppMsgCustom;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.push.db.DaoSession;
import com.dorderio.parent.push.db.Msg;
import com.dorderio.parent.push.db.MsgDao;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppMsgListener extends PushMessageListener {

    public AppMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        try {
            Gson gson = Utility.CreateGson();

            AppMsg msgApp;
            try {
                // If this succeeds, the whole fallback below is skipped.
                msgApp = gson.fromJson(msg, AppMsg.class);
            } catch (Exception e) {
                HashMap<String, Object> resMap = gson.fromJson(msg, Utility.GetApplication(service).mapTypeToken);

                // appCode must be present; without it this throws and the outer catch drops the
                // message.
                String appCode = resMap.get("appCode").toString();
                String appDataType = "";
                // appDataType defaults to "", so the equals test below works when the key is
                // absent or null.
                if ((resMap.containsKey("appDataType") && resMap.get("appDataType") != null)) {
                    appDataType = resMap.get("appDataType").toString();
                }

                //组织变更：启用用户
                if (appCode.equals("sys.orgChange") && appDataType.equals("enableUsers")) {
                    msgApp = new AppMsg();

                    // sendtime must match this pattern; any other format makes parse throw, and
                    // the message is dropped.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    msgApp.setId(Integer.parseInt(resMap.get("id").toString()));
                    msgApp.setType(resMap.get("type").toString());
                    msgApp.setMessage("");
                    msgApp.setSendtime(sdf.parse(resMap.get("sendtime").toString()));
                    msgApp.setAppCode(appCode);
                    msgApp.setAppDataType(appDataType);
                } else {
                    AppMsgCustom cMsgApp = gson.fromJson(msg, AppMsgCustom.class);

                    msgApp = new AppMsg();
                    msgApp.setReceiversId(cMsgApp.getReceiversId());
                    msgApp.setSendtime(cMsgApp.getSendtime());

                    // Each content key is copied only when present, but getContent() itself must
                    // not be null.
                    if(cMsgApp.getContent().get("content") != null)
                    {
                        msgApp.setContent(cMsgApp.getContent().get("content").toString());
                    }
                    if (cMsgApp.getContent().get("appName") != null) {
                        // iconCode, appId and msgGroup are read only when appName is present.
                        msgApp.setAppName(cMsgApp.getContent().get("appName").toString());


                        if (cMsgApp.getContent().get("iconCode") != null) {
                            msgApp.setIconCode(cMsgApp.getContent().get("iconCode").toString());
                        }
                        if (cMsgApp.getContent().get("appId") != null) {
                            msgApp.setAppId(Integer.valueOf(cMsgApp.getContent().get("appId").toString()));
                        }
                        if (cMsgApp.getContent().get("msgGroup") != null) {
                            msgApp.setMsgGroup(Integer.valueOf(cMsgApp.getContent().get("msgGroup").toString()));
                        }
                    }

                    //taskmsg没有message时取content中的title
                    if (cMsgApp.getAppCode().equals("taskmsg") && TextUtils.isEmpty(cMsgApp.getMessage())) {
                        if (cMsgApp.getContent().get("title") != null) {
                            msgApp.setMessage(cMsgApp.getContent().get("title").toString());
                        }
                    } else {
                        msgApp.setMessage(cMsgApp.getMessage());
                    }

                    msgApp.setAppDataType(cMsgApp.getAppDataType());
                    msgApp.setAppCode(cMsgApp.getAppCode());
                    msgApp.setAppDataId(cMsgApp.getAppDataId());
                    msgApp.setId(cMsgApp.getId());
                    msgApp.setSenderId(cMsgApp.getSenderId());
                    msgApp.setType(cMsgApp.getType());
                    msgApp.setLastReadId(cMsgApp.getLastReadId());
                    msgApp.setPcOnline(cMsgApp.getPcOnline());
                }
            }

            DaoSession session = DBHelper.getPushSession(service,true);
            MsgDao dao = session.getMsgDao();

            // The lookup by server id and user means that a message already stored for this user
            // is neither stored nor notified again.
            Msg dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgApp.getId()), MsgDao.Properties.User_id.eq(service.getLoginUserId())).unique();
            if (dbMsg == null) {
                dbMsg = new Msg();

                String id = Utility.GetGUID();
                dbMsg.setId(id);
                // The raw JSON is stored, not the parsed AppMsg.
                dbMsg.setContent(msg);
                dbMsg.setType(msgApp.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(msgApp.getSendtime());

                dbMsg.setServer_id(msgApp.getId());
                dbMsg.setUser_id(service.getLoginUserId());
                // New rows start as not received and not viewed (0).
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);

                dao.insert(dbMsg);

                // The content is passed to MessageHelper only when the message text is non-empty,
                // but NotifyMsg below runs for every newly stored message.
                if(!TextUtils.isEmpty(msgApp.getMessage())) {
                    MessageHelper.setContent(msg);
                }
                MessageHelper.NotifyMsg(msgApp, Utility.GetApplication(service));
            }

        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
