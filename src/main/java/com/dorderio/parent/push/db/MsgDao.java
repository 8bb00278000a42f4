/*
 * Maps Msg objects to and from rows of the msg table for greenDAO. Properties lists the twelve
 * columns with their ordinals, and createTable and dropTable issue the DDL. bindValues fills an
 * insert or update statement from a Msg; readKey and readEntity turn a cursor row, starting at a
 * given column offset, back into a key or a Msg. The key is the String id column, not the SQLite
 * row id, so updateKeyAfterInsert returns the entity's own id and ignores rowId.
 */
package com.dorderio.parent.push.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table msg.
 */
public class MsgDao extends AbstractDao<Msg, String> {

    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg, for QueryBuilder.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. It must match the position in createTable, the
         * bind index minus one, and the cursor offset in the read methods. The fourth argument,
         * true, marks id as the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Content = new Property(1, String.class, "content", false, "content");
        public final static Property Type = new Property(2, String.class, "type", false, "type");
        public final static Property Createtime = new Property(3, java.util.Date.class, "createtime", false, "createtime");
        public final static Property Sendtime = new Property(4, java.util.Date.class, "sendtime", false, "sendtime");
        public final static Property Server_id = new Property(5, Integer.class, "server_id", false, "server_id");
        public final static Property User_id = new Property(6, Integer.class, "user_id", false, "user_id");
        public final static Property Receive_status = new Property(7, Integer.class, "receive_status", false, "receive_status");
        public final static Property View_status = new Property(8, Integer.class, "view_status", false, "view_status");
        public final static Property Group_type = new Property(9, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(10, Integer.class, "group_id", false, "group_id");
        public final static Property Sender_id = new Property(11, Integer.class, "sender_id", false, "sender_id");
    };

    public MsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this on an existing table does nothing; without it, a second
        // create throws.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Times and numeric ids and statuses are INTEGER columns. Only id is constrained, as a
        // non-null text primary key.
        db.execSQL("CREATE TABLE " + constraint + "'msg' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'content' TEXT ," + // 1: content
                "'type' TEXT ," + // 2: type
                "'createtime' INTEGER ," + // 3: createtime
                "'sendtime' INTEGER ," + // 4: sendtime
                "'server_id' INTEGER ," + // 5: server_id
                "'user_id' INTEGER ," + // 6: user_id
                "'receive_status' INTEGER ," + // 7: receive_status
                "'view_status' INTEGER ," + // 8: view_status
                "'group_type' TEXT ," + // 9: group_type
                "'group_id' INTEGER ," + // 10: group_id
                "'sender_id' INTEGER);"); // 11: sender_id
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'msg'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        // Clearing first matters because the statement is reused: a null field skips its bind and
        // must end up NULL, not the value bound for the previous row.
        stmt.clearBindings();

        // Bind indexes are 1-based, one more than the column ordinal; id is ordinal 0 and index 1.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        java.util.Date createtime = entity.getCreatetime();
        if (createtime != null) {
            // Written as epoch milliseconds, e.g. a Date 1.5 seconds after the epoch is stored as
            // 1500.
            stmt.bindLong(4, createtime.getTime());
        }

        java.util.Date sendtime = entity.getSendtime();
        if (sendtime != null) {
            stmt.bindLong(5, sendtime.getTime());
        }

        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // The Integer unboxes into bindLong; a null one is skipped, leaving NULL.
            stmt.bindLong(6, server_id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(7, user_id);
        }

        Integer receive_status = entity.getReceive_status();
        if (receive_status != null) {
            stmt.bindLong(8, receive_status);
        }

        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(9, view_status);
        }

        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(10, group_type);
        }

        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(11, group_id);
        }

        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(12, sender_id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, and it need not be 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getInt or getLong on NULL could return
        // 0 and turn a missing value into a real one.
        Msg entity = new Msg( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // createtime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // sendtime
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // server_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // user_id
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // receive_status
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // view_status
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // group_type
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // group_id
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // sender_id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // The same mapping as the readEntity that builds a new Msg, but it overwrites every field
        // of an existing object, id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreatetime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setSendtime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setServer_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUser_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setReceive_status(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setView_status(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setGroup_type(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setGroup_id(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setSender_id(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
    }

    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        // The key is the id text, so the SQLite rowId is not used.
        return entity.getId();
    }

    @Override
    public String getKey(Msg entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update calls on this table.
        return true;
    }

}
