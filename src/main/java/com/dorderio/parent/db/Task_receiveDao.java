/*
 * Maps Task_receive objects to the task_receive table for greenDAO, with one text column that is
 * also the primary key. The id is written to statement parameter 1 and read from cursor column
 * offset+0, so a new field must be added to the Properties, createTable, bindValues and both
 * readEntity methods together. Keys come from the object, never from the insert's rowId.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table task_receive.
 */
public class Task_receiveDao extends AbstractDao<Task_receive, String> {

    public static final String TABLENAME = "task_receive";

    /**
     * Properties of entity Task_receive, for QueryBuilder.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
    };

    public Task_receiveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Creates only the id column; ifNotExists lets this run against a database that already
        // has the table.
        db.execSQL("CREATE TABLE " + constraint + "'task_receive' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL);"); // 0: id
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes the table with all its rows; with ifExists false, a missing table raises an
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'task_receive'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Task_receive entity) {
        // Clears the previous binding so that an entity with a null id inserts NULL and fails the
        // NOT NULL primary key, instead of reusing an older id.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Key lookup reads column offset+0, the same position readEntity uses for the id.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Task_receive readEntity(Cursor cursor, int offset) {
        Task_receive entity = new Task_receive( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Task_receive entity, int offset) {
        // Updates an existing object in place from the cursor; a NULL column clears its id to
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
    }

    @Override
    protected String updateKeyAfterInsert(Task_receive entity, long rowId) {
        // The key is the text id the caller set, so the numeric rowId from the insert is
        // discarded.
        return entity.getId();
    }

    @Override
    public String getKey(Task_receive entity) {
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
