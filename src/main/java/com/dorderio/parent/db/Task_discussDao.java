/*
 * Maps Task_discuss objects to the task_discuss table for greenDAO, with the text id as both the
 * only column and the primary key. Writes bind the id at statement parameter 1 and reads take it
 * from cursor column offset+0. The key always comes from the object itself rather than from the
 * database.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table task_discuss.
 */
public class Task_discussDao extends AbstractDao<Task_discuss, String> {

    public static final String TABLENAME = "task_discuss";

    /**
     * Properties of entity Task_discuss, for QueryBuilder.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
    };

    public Task_discussDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Schema is the single id column; with ifNotExists true, an existing table is kept along
        // with its rows.
        db.execSQL("CREATE TABLE " + constraint + "'task_discuss' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL);"); // 0: id
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops the whole table and its rows; ifExists avoids an error when the table is already
        // gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'task_discuss'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Task_discuss entity) {
        // Resets parameter 1 so that a null id reaches SQLite as NULL, which the primary key's NOT
        // NULL rejects, instead of a value from a previous entity.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from column offset+0; with offset 0 that is the first column, which is
        // also the entity's only field.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Task_discuss readEntity(Cursor cursor, int offset) {
        Task_discuss entity = new Task_discuss( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Task_discuss entity, int offset) {
        // In-place variant used to refresh an object that is already held, so every holder sees
        // the stored id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
    }

    @Override
    protected String updateKeyAfterInsert(Task_discuss entity, long rowId) {
        // The rowId SQLite reports is ignored because the key is the text id set before insert.
        return entity.getId();
    }

    @Override
    public String getKey(Task_discuss entity) {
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
