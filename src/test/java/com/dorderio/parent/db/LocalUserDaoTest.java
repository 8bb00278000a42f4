package com.dorderio.parent.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorderio.parent.util.DBHelper;

import de.greenrobot.dao.query.QueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalUserDaoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** DBHelper keeps its database open from one test to the next. */
    @Before
    public void emptyTables() {
        DaoSession session = DBHelper.getSession(ctx, true);
        session.getLocal_userDao().deleteAll();
        session.getMsgDao().deleteAll();
    }

    private static Local_user user(String id, int userId, String loginname, long lastLogin) {
        Local_user u = new Local_user(id);
        u.setUser_id(userId);
        u.setOrg_code("org1");
        u.setLoginname(loginname);
        u.setPassword("pw-" + loginname);
        u.setLoginmode("username");
        u.setAutologin(1);
        u.setLastlogintime(new Date(lastLogin));
        return u;
    }

    /** LoginActivity prefills the form from the user who logged in last. */
    @Test
    public void newestLocalUserByLastLoginTime() {
        Local_userDao dao = DBHelper.getSession(ctx, false).getLocal_userDao();
        dao.insert(user("a", 1, "alice", 2000));
        dao.insert(user("b", 2, "bob", 3000));
        dao.insert(user("c", 3, "carol", 1000));

        QueryBuilder query = dao.queryBuilder().orderDesc(Local_userDao.Properties.Lastlogintime).limit(1);
        assertTrue(query.count() > 0);
        Local_user newest = (Local_user) query.unique();
        assertEquals("bob", newest.getLoginname());
        assertEquals("pw-bob", newest.getPassword());
        assertEquals("org1", newest.getOrg_code());
    }

    /** The code's raw SQL names the tables and columns the DAOs create. */
    @Test
    public void rawSqlOfTheCodeMatchesTheSchema() {
        DaoSession session = DBHelper.getSession(ctx, true);
        session.getLocal_userDao().insert(user("a", 7, "alice", 1000));
        Msg msg = new Msg("m1");
        msg.setUser_id(7);
        msg.setType("app_msg");
        msg.setApp_code("taskmsg");
        msg.setRecord_id(5);
        msg.setView_status(0);
        session.getMsgDao().insert(msg);

        DBHelper.executeSql(ctx, "update local_user set autologin=0 where user_id=" + 7, null);
        DBHelper.executeSql(ctx, "update msg set view_status = 1 where  user_id=7 and app_code='taskmsg' and record_id=5", null);

        session = DBHelper.getSession(ctx, true);
        assertEquals(0, session.getLocal_userDao().load("a").getAutologin().intValue());
        assertEquals(1, session.getMsgDao().load("m1").getView_status().intValue());
    }
}
