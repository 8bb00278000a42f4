/*
 * Opens the app's greenDAO database layer at schema version 1. Static helpers create or drop all
 * thirteen tables by delegating to each DAO, OpenHelper builds them when Android first creates the
 * database file, and DevOpenHelper rebuilds them on a version change. The constructor registers
 * the same thirteen DAO classes so that newSession can hand their configurations to a DaoSession;
 * each newSession call returns a fresh session with its own identity scope.
 */
package com.dorderio.parent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Entry point to the app's database: creates and drops its tables and opens sessions on a database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade on an existing database,
     * which in DevOpenHelper drops every table.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates all tables. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Adding a table means adding it here, in dropAllTables and in the constructor's
        // registerDaoClass calls.
        Local_userDao.createTable(db, ifNotExists);
        Local_settingDao.createTable(db, ifNotExists);
        Sys_orgDao.createTable(db, ifNotExists);
        Sys_userDao.createTable(db, ifNotExists);
        Msg_groupDao.createTable(db, ifNotExists);
        MsgDao.createTable(db, ifNotExists);
        Msg_readDao.createTable(db, ifNotExists);
        TaskDao.createTable(db, ifNotExists);
        Task_receiveDao.createTable(db, ifNotExists);
        Task_discussDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        File_recordDao.createTable(db, ifNotExists);
    }

    /** Drops all tables. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        Local_userDao.dropTable(db, ifExists);
        Local_settingDao.dropTable(db, ifExists);
        Sys_orgDao.dropTable(db, ifExists);
        Sys_userDao.dropTable(db, ifExists);
        Msg_groupDao.dropTable(db, ifExists);
        MsgDao.dropTable(db, ifExists);
        Msg_readDao.dropTable(db, ifExists);
        TaskDao.dropTable(db, ifExists);
        Task_receiveDao.dropTable(db, ifExists);
        Task_discussDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        File_recordDao.dropTable(db, ifExists);
    }

    /**
     * Abstract because SQLiteOpenHelper requires onUpgrade, which is left to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // False: the database file is new, so no table can exist yet.
            createAllTables(db, false);
        }
    }

    /** Drops all tables and creates them again on an upgrade: the data is lost. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true avoids failing on a table the old schema lacked; onCreate then builds
            // everything at the current version, and all stored rows are lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * db must already be open; registerDaoClass builds a DaoConfig per DAO into daoConfigMap,
     * which both newSession overloads pass on.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(Local_userDao.class);
        registerDaoClass(Local_settingDao.class);
        registerDaoClass(Sys_orgDao.class);
        registerDaoClass(Sys_userDao.class);
        registerDaoClass(Msg_groupDao.class);
        registerDaoClass(MsgDao.class);
        registerDaoClass(Msg_readDao.class);
        registerDaoClass(TaskDao.class);
        registerDaoClass(Task_receiveDao.class);
        registerDaoClass(Task_discussDao.class);
        registerDaoClass(NoticeDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(File_recordDao.class);
    }

    public DaoSession newSession() {
        // Session scope: within one session, loading the same key returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
