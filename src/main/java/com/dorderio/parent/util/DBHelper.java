package com.dorderio.parent.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorderio.parent.db.DaoMaster;
import com.dorderio.parent.db.DaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * 数据库：应用数据库 dorderio.db（com.dorderio.parent.db）与消息服务数据库 dorderio_push.db（com.dorderio.parent.push.db）
 */
public class DBHelper {

    public static final String DB_NAME = "dorderio.db";
    public static final String PUSH_DB_NAME = "dorderio_push.db";

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static com.dorderio.parent.push.db.DaoMaster pushDaoMaster;
    private static com.dorderio.parent.push.db.DaoSession pushDaoSession;
    // 数据库属于打开它的应用对象（同一进程里只有一个；测试中每个用例一个）
    private static Context owner, pushOwner;

    private static synchronized DaoMaster getDaoMaster(Context context) {
        if (daoMaster == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            daoSession = null;
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return daoMaster;
    }

    private static synchronized com.dorderio.parent.push.db.DaoMaster getPushDaoMaster(Context context) {
        if (pushDaoMaster == null || pushOwner != context.getApplicationContext()) {
            pushOwner = context.getApplicationContext();
            pushDaoSession = null;
            com.dorderio.parent.push.db.DaoMaster.OpenHelper helper =
                    new com.dorderio.parent.push.db.DaoMaster.DevOpenHelper(context.getApplicationContext(), PUSH_DB_NAME, null);
            pushDaoMaster = new com.dorderio.parent.push.db.DaoMaster(helper.getWritableDatabase());
        }
        return pushDaoMaster;
    }

    /**
     * @param isNew true：新的会话（实体缓存只属于该会话）；false：共用的会话（不缓存实体，每次都从数据库读取）
     */
    public static synchronized DaoSession getSession(Context context, boolean isNew) {
        if (isNew)
            return getDaoMaster(context).newSession();
        DaoMaster master = getDaoMaster(context);
        if (daoSession == null)
            daoSession = master.newSession(IdentityScopeType.None);
        return daoSession;
    }

    /**
     * @param isNew 同 getSession
     */
    public static synchronized com.dorderio.parent.push.db.DaoSession getPushSession(Context context, boolean isNew) {
        if (isNew)
            return getPushDaoMaster(context).newSession();
        com.dorderio.parent.push.db.DaoMaster master = getPushDaoMaster(context);
        if (pushDaoSession == null)
            pushDaoSession = master.newSession(IdentityScopeType.None);
        return pushDaoSession;
    }

    public static void executeSql(Context context, String sql, Object[] args) {
        SQLiteDatabase db = getDaoMaster(context).getDatabase();
        if (args == null)
            db.execSQL(sql);
        else
            db.execSQL(sql, args);
    }

    /**
     * 打开两个数据库，按需建表或升级；数据库版本高于本程序（无法降级）或无法打开时返回 false
     */
    public static boolean updateDataBase(Context context) {
        try {
            getDaoMaster(context);
            getPushDaoMaster(context);
            return true;
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return false;
        }
    }
}
