/*
 * Maps Local_setting to the local_setting table through greenDAO's AbstractDao. DaoMaster calls
 * createTable and dropTable; bindValues fills a prepared statement from an entity, and readKey and
 * the two readEntity forms read a row back from a cursor offset. Six columns, ordinals 0–5, must
 * stay aligned across Properties, the CREATE statement, the binds and the reads; each is stored as
 * plain TEXT or INTEGER with no conversion.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table local_setting.
 */
public class Local_settingDao extends AbstractDao<Local_setting, String> {

    public static final String TABLENAME = "local_setting";

    /**
     * Properties of entity Local_setting, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Key flag true: id is the text primary key, so each setting row needs a distinct id set
         * before insert.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Sort = new Property(2, String.class, "sort", false, "sort");
        public final static Property Code = new Property(3, String.class, "code", false, "code");
        public final static Property Remark = new Property(4, String.class, "remark", false, "remark");
        public final static Property Value = new Property(5, String.class, "value", false, "value");
    };

    public Local_settingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Nothing makes user_id, sort or code unique, so the table accepts two rows with the same
        // code for one user; only id must differ.
        db.execSQL("CREATE TABLE " + constraint + "'local_setting' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'user_id' INTEGER ," + // 1: user_id
                "'sort' TEXT ," + // 2: sort
                "'code' TEXT ," + // 3: code
                "'remark' TEXT ," + // 4: remark
                "'value' TEXT);"); // 5: value
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'local_setting'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Local_setting entity) {
        // The statement is reused; clearing resets every slot to NULL so a null field does not
        // keep the value bound for the previous entity.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Bind index is ordinal + 1: id 1, user_id 2, sort 3, code 4, remark 5, value 6.
            stmt.bindString(1, id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }

        String sort = entity.getSort();
        if (sort != null) {
            stmt.bindString(3, sort);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Local_setting readEntity(Cursor cursor, int offset) {
        // isNull guards keep SQL NULL as Java null for each column, so an unset user_id reads back
        // as null rather than whatever getInt returns for NULL.
        Local_setting entity = new Local_setting( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sort
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remark
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // value
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Local_setting entity, int offset) {
        // Same mapping as the constructor path, written into an object the caller already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSort(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected String updateKeyAfterInsert(Local_setting entity, long rowId) {
        // The text id is the key, so the SQLite rowId from the insert is not used.
        return entity.getId();
    }

    @Override
    public String getKey(Local_setting entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True: every column has a setter, which the in-place readEntity needs.
        return true;
    }

}
