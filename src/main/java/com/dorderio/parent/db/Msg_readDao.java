/*
 * Maps Msg_read objects to a nine-column SQLite table keyed by a caller-supplied text id, using
 * the same positional scheme as the other DAOs here. bindValues writes fields to parameters 1 to
 * 9, with null left as SQL NULL and read_time as milliseconds. The two readEntity methods read
 * offsets 0 to 8 back, one into a new object and one into an existing object. Properties ordinals,
 * createTable column order, bind indexes and cursor offsets must all stay aligned.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table msg_read.
 */
public class Msg_readDao extends AbstractDao<Msg_read, String> {

    /**
     * Matches the name written out in createTable and dropTable, which do not read this constant.
     */
    public static final String TABLENAME = "msg_read";

    /**
     * Properties of entity Msg_read, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Id is the only key property; each ordinal is the column's position, e.g. Read_time at 8
         * is bound at parameter 9.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Msg_id = new Property(1, Integer.class, "msg_id", false, "msg_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(3, Integer.class, "user_id", false, "user_id");
        public final static Property Receiver_id = new Property(4, Integer.class, "receiver_id", false, "receiver_id");
        public final static Property Status = new Property(5, Integer.class, "status", false, "status");
        public final static Property Type = new Property(6, String.class, "type", false, "type");
        public final static Property Content_type = new Property(7, String.class, "content_type", false, "content_type");
        public final static Property Read_time = new Property(8, java.util.Date.class, "read_time", false, "read_time");
    };

    public Msg_readDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // True gives "CREATE TABLE IF NOT EXISTS 'msg_read' (", which is harmless on an existing
        // table; false fails if the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'msg_read' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'msg_id' INTEGER ," + // 1: msg_id
                "'org_id' INTEGER ," + // 2: org_id
                "'user_id' INTEGER ," + // 3: user_id
                "'receiver_id' INTEGER ," + // 4: receiver_id
                "'status' INTEGER ," + // 5: status
                "'type' TEXT ," + // 6: type
                "'content_type' TEXT ," + // 7: content_type
                "'read_time' INTEGER);"); // 8: read_time
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when msg_read is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'msg_read'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_read entity) {
        // Bindings survive between executions of the reused statement, so they are cleared first.
        // Without this, a null field would keep the previous entity's value.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, which the NOT NULL primary key rejects on insert.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        Integer msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindLong(2, msg_id);
        }

        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(4, user_id);
        }

        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(5, receiver_id);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }

        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(8, content_type);
        }

        java.util.Date read_time = entity.getRead_time();
        if (read_time != null) {
            // Stored as milliseconds from getTime(), e.g. 2000 ms is written as 2000.
            stmt.bindLong(9, read_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the text key from offset+0, where offset marks this table's first column in the
        // cursor row; SQL NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Msg_read readEntity(Cursor cursor, int offset) {
        // Positional constructor call; each isNull check keeps NULL as null instead of a default
        // number from getInt or getLong.
        Msg_read entity = new Msg_read( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // msg_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // receiver_id
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // content_type
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // read_time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Msg_read entity, int offset) {
        // Overwrites all nine fields of an existing object in place, including id, with the same
        // offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMsg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUser_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReceiver_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContent_type(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRead_time(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
    }

    @Override
    protected String updateKeyAfterInsert(Msg_read entity, long rowId) {
        // rowId is ignored because the key is the caller's text id, already on the entity.
        return entity.getId();
    }

    @Override
    public String getKey(Msg_read entity) {
        // A null entity yields a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets AbstractDao update and refresh existing objects, as the in-place readEntity
        // does.
        return true;
    }

}
