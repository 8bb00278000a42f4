/*
 * Maps Task objects to a task table with a single text primary-key column, using greenDAO's
 * AbstractDao. It follows the same contract as the other DAOs: the id is column offset+0 in a
 * cursor and parameter 1 in a statement. The id is supplied by the caller and never generated.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table task.
 */
public class TaskDao extends AbstractDao<Task, String> {

    public static final String TABLENAME = "task";

    /**
     * Properties of entity Task, for QueryBuilder.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
    };

    public TaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The table has just the id column; a field added to Task needs a new column here with
        // matching Property, bind and read code.
        db.execSQL("CREATE TABLE " + constraint + "'task' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL);"); // 0: id
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'task'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Task entity) {
        // Clearing first means a null id is stored as NULL, not as the id left over from an
        // earlier use of the statement, so the insert fails on NOT NULL.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the entity's only column, so readKey and readEntity read the same cursor
        // position.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Task readEntity(Cursor cursor, int offset) {
        Task entity = new Task( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Task entity, int offset) {
        // Refreshes an existing object in place; a NULL column sets its id to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
    }

    @Override
    protected String updateKeyAfterInsert(Task entity, long rowId) {
        // The insert's SQLite rowId is not used as the key; the object keeps the text id it
        // already had.
        return entity.getId();
    }

    @Override
    public String getKey(Task entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
