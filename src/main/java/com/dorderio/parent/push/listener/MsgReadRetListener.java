/*
 * Records a read-receipt push message as a new unprocessed row unless a matching one is already
 * stored for the logged-in user, and does nothing else with it. Errors while parsing or querying
 * are logged and the message is dropped.
 */
package com.dorderio.parent.push.listener;

import com.google.gson.Gson;
import com.dorderio.parent.im.messages.ReadRetMsg;
import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushMessageListener;
import com.dorderio.parent.push.db.DaoSession;
import com.dorderio.parent.push.db.Msg;
import com.dorderio.parent.push.db.MsgDao;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import java.util.Date;

public class MsgReadRetListener extends PushMessageListener {

    public MsgReadRetListener(CoreService service){
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg){
        try {
            Gson gson = Utility.CreateGson();

            DaoSession session = DBHelper.getPushSession(service, true);
            MsgDao dao = session.getMsgDao();
            Msg dbMsg;
            ReadRetMsg msgFile = gson.fromJson(msg, ReadRetMsg.class);

            // An appMsgReadRet receipt is keyed by its app data id, any other type by message id
            // plus sender; the same choice sets the stored server id below, so a later duplicate
            // matches this lookup.
            if (msgFile.getType().equals("appMsgReadRet")) {
                dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgFile.getAppDataId()), MsgDao.Properties.User_id.eq(service.getLoginUserId())).unique();
            } else {
                dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgFile.getId()),MsgDao.Properties.User_id.eq(service.getLoginUserId()),MsgDao.Properties.Sender_id.eq(msgFile.getSenderId())).unique();
            }

            // No notification or broadcast follows the insert; the receipt is only persisted.
            if (dbMsg == null) {
                Msg m = new Msg();
                m.setId(Utility.GetGUID());
                m.setContent(msg);
                m.setType(msgFile.getType());
                m.setCreatetime(new Date());
                m.setSendtime(msgFile.getSendtime());
                m.setUser_id(service.getLoginUserId());
                m.setReceive_status(0);//该消息未处理
                m.setView_status(0);
                if (msgFile.getType().equals("appMsgReadRet")) {
                    m.setServer_id(msgFile.getAppDataId());
                } else {
                    m.setServer_id(msgFile.getId());
                    m.setSender_id(msgFile.getSenderId());
                }
                dao.insert(m);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }

    }
}
