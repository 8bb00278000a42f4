package com.dorderio.parent.push.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dorderio.parent.util.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMsgDaoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** DBHelper keeps its database open from one test to the next. */
    @Before
    public void emptyTable() {
        DBHelper.getPushSession(ctx, true).getMsgDao().deleteAll();
    }

    /** As the push listeners store a message: once per Server_id and User_id. */
    private static void receive(MsgDao dao, String id, int serverId, int userId, long sendtime) {
        Msg dbMsg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(serverId), MsgDao.Properties.User_id.eq(userId)).unique();
        if (dbMsg == null) {
            dbMsg = new Msg();
            dbMsg.setId(id);
            dbMsg.setContent("{\"id\":" + serverId + "}");
            dbMsg.setType("chatMsg");
            dbMsg.setCreatetime(new Date());
            dbMsg.setSendtime(new Date(sendtime));
            dbMsg.setServer_id(serverId);
            dbMsg.setUser_id(userId);
            dbMsg.setReceive_status(0);
            dbMsg.setView_status(0);
            dbMsg.setGroup_type("group");
            dbMsg.setGroup_id(9);
            dbMsg.setSender_id(2);
            dao.insert(dbMsg);
        }
    }

    /** CoreService's Pusher query: the current user's rows not yet handed on. */
    private static List<String> pending(MsgDao dao, int userId) {
        List<String> ids = new ArrayList<String>();
        for (Msg m : dao.queryBuilder()
                .where(MsgDao.Properties.User_id.eq(userId), MsgDao.Properties.Receive_status.eq(0))
                .orderAsc(MsgDao.Properties.Sendtime, MsgDao.Properties.Createtime).list()) {
            ids.add(m.getId());
        }
        return ids;
    }

    @Test
    public void unhandledRowsOfTheUserInSendOrderOnce() {
        MsgDao dao = DBHelper.getPushSession(ctx, true).getMsgDao();
        receive(dao, "late", 11, 1, 3000);
        receive(dao, "early", 10, 1, 1000);
        receive(dao, "again", 11, 1, 3000);   // the same message delivered twice
        receive(dao, "other", 11, 2, 2000);   // same server id, another user

        assertEquals(Arrays.asList("early", "late"), pending(dao, 1));

        // push.msgReceive: the main screen took the row
        Msg taken = dao.queryBuilder().where(MsgDao.Properties.Id.eq("early")).unique();
        taken.setReceive_status(1);
        dao.update(taken);
        assertEquals(Arrays.asList("late"), pending(dao, 1));
        assertEquals(Arrays.asList("other"), pending(dao, 2));
    }

    /** chatMsgView marks a group's rows viewed by raw SQL; the listeners see it after clear(). */
    @Test
    public void chatMsgViewIsSeenAfterClear() {
        DaoSession session = DBHelper.getPushSession(ctx, true);
        MsgDao dao = session.getMsgDao();
        receive(dao, "m1", 10, 1, 1000);
        assertEquals(0, dao.load("m1").getView_status().intValue());

        // CoreService runs it on a session of its own
        DBHelper.getPushSession(ctx, true).getDatabase().execSQL(
                "update msg set view_status=1  where user_id=? and group_type=? and group_id=?", new String[]{"1", "group", "9"});
        session.clear();

        Msg pushMsg = dao.queryBuilder().where(MsgDao.Properties.Id.eq("m1")).unique();
        assertNotNull(pushMsg);
        assertEquals(1, pushMsg.getView_status().intValue());
    }
}
