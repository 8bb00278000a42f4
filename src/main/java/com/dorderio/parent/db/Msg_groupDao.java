/*
 * Maps Msg_group objects to rows of a 22-column SQLite table and back, as a greenDAO AbstractDao
 * keyed by a text id. Three places must agree by position: the ordinals in Properties, the column
 * order in createTable, and the indexes used by bindValues and both readEntity methods. bindValues
 * uses 1-based bind indexes, and readEntity uses 0-based cursor offsets. Writes go through
 * bindValues, which leaves nulls as SQL NULL and stores Dates as epoch milliseconds, and reads
 * reverse that column by column. Keys are never generated: the caller supplies id, and
 * updateKeyAfterInsert just hands it back.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table msg_group.
 */
public class Msg_groupDao extends AbstractDao<Msg_group, String> {

    /**
     * Must match the quoted name written out in createTable and dropTable, which build their SQL
     * without reading this constant.
     */
    public static final String TABLENAME = "msg_group";

    /**
     * Properties of entity Msg_group, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, property name, primary-key flag and column name.
         * The ordinal is the column's position, so Id at 0, the only key, is read at cursor
         * offset+0 and bound at parameter 1.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Type = new Property(2, String.class, "type", false, "type");
        public final static Property App_code = new Property(3, String.class, "app_code", false, "app_code");
        public final static Property App_data_type = new Property(4, String.class, "app_data_type", false, "app_data_type");
        public final static Property Record_id = new Property(5, Integer.class, "record_id", false, "record_id");
        public final static Property TemplateId = new Property(6, Integer.class, "templateId", false, "templateId");
        public final static Property Group_type = new Property(7, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(8, Integer.class, "group_id", false, "group_id");
        public final static Property Other_id = new Property(9, Integer.class, "other_id", false, "other_id");
        public final static Property Name = new Property(10, String.class, "name", false, "name");
        public final static Property Content = new Property(11, String.class, "content", false, "content");
        public final static Property Content_type = new Property(12, String.class, "content_type", false, "content_type");
        public final static Property Directiond = new Property(13, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(14, Integer.class, "sender_id", false, "sender_id");
        public final static Property Sender_name = new Property(15, String.class, "sender_name", false, "sender_name");
        public final static Property Transfer_status = new Property(16, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Unread_count = new Property(17, Integer.class, "unread_count", false, "unread_count");
        /**
         * The three Date properties live in INTEGER columns holding millisecond counts, so
         * conditions on them work on numbers rather than text.
         */
        public final static Property Msg_time = new Property(18, java.util.Date.class, "msg_time", false, "msg_time");
        public final static Property Create_time = new Property(19, java.util.Date.class, "create_time", false, "create_time");
        public final static Property Top_flag = new Property(20, Integer.class, "top_flag", false, "top_flag");
        public final static Property Top_time = new Property(21, java.util.Date.class, "top_time", false, "top_time");
    };

    /**
     * The class keeps no fields of its own; all state sits in AbstractDao, set up from the
     * session's DaoConfig.
     */
    public Msg_groupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS 'msg_group' (", so a
        // second call does nothing. With false, a second call fails because the table already
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // This column order fixes positions 0 to 21, which readEntity reads by offset. Inserting a
        // column in the middle shifts every later offset and bind index. Only id is NOT NULL, and
        // Integer and Date fields both land in INTEGER columns.
        db.execSQL("CREATE TABLE " + constraint + "'msg_group' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'user_id' INTEGER ," + // 1: user_id
                "'type' TEXT ," + // 2: type
                "'app_code' TEXT ," + // 3: app_code
                "'app_data_type' TEXT ," + // 4: app_data_type
                "'record_id' INTEGER ," + // 5: record_id
                "'templateId' INTEGER ," + // 6: templateId
                "'group_type' TEXT ," + // 7: group_type
                "'group_id' INTEGER ," + // 8: group_id
                "'other_id' INTEGER ," + // 9: other_id
                "'name' TEXT ," + // 10: name
                "'content' TEXT ," + // 11: content
                "'content_type' TEXT ," + // 12: content_type
                "'directiond' TEXT ," + // 13: directiond
                "'sender_id' INTEGER ," + // 14: sender_id
                "'sender_name' TEXT ," + // 15: sender_name
                "'transfer_status' INTEGER ," + // 16: transfer_status
                "'unread_count' INTEGER ," + // 17: unread_count
                "'msg_time' INTEGER ," + // 18: msg_time
                "'create_time' INTEGER ," + // 19: create_time
                "'top_flag' INTEGER ," + // 20: top_flag
                "'top_time' INTEGER);"); // 21: top_time
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when the table is missing. With true, a missing
        // table is ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'msg_group'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_group entity) {
        // AbstractDao reuses the statement for many entities, and bindings persist between
        // executions. Clearing first resets every parameter to NULL, so a null field below cannot
        // inherit the previous entity's value.
        stmt.clearBindings();

        // Bind index is ordinal plus one: id (ordinal 0) goes to parameter 1 and top_time (ordinal
        // 21) to parameter 22. A null id stays unbound and so NULL, which the NOT NULL key column
        // rejects, so id must be set before an insert.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            // The Integer is unboxed and widened to long for bindLong; readEntity narrows it back
            // with getInt.
            stmt.bindLong(2, user_id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(4, app_code);
        }

        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(5, app_data_type);
        }

        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(6, record_id);
        }

        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindLong(7, templateId);
        }

        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(8, group_type);
        }

        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(9, group_id);
        }

        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(10, other_id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(11, name);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(12, content);
        }

        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(13, content_type);
        }

        String directiond = entity.getDirectiond();
        if (directiond != null) {
            stmt.bindString(14, directiond);
        }

        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(15, sender_id);
        }

        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(16, sender_name);
        }

        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(17, transfer_status);
        }

        Integer unread_count = entity.getUnread_count();
        if (unread_count != null) {
            stmt.bindLong(18, unread_count);
        }

        java.util.Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            // Stored as getTime() milliseconds. For example, a Date holding 1500 ms is written as
            // 1500, and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(19, msg_time.getTime());
        }

        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(20, create_time.getTime());
        }

        Integer top_flag = entity.getTop_flag();
        if (top_flag != null) {
            stmt.bindLong(21, top_flag);
        }

        java.util.Date top_time = entity.getTop_time();
        if (top_time != null) {
            stmt.bindLong(22, top_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // id is column 0, so the key sits at offset+0. The offset lets a caller point at this
        // table's first column inside a wider row, such as a join that puts other columns first.
        // SQL NULL comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Msg_group readEntity(Cursor cursor, int offset) {
        // Arguments are positional and must follow Msg_group's constructor parameter order, where
        // a swap between two same-typed columns would compile silently. Each isNull check keeps
        // SQL NULL as Java null instead of letting getInt or getLong turn it into a number.
        Msg_group entity = new Msg_group( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // app_code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // app_data_type
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // record_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // templateId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // group_type
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // group_id
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // other_id
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // content
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // content_type
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // directiond
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // sender_id
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // sender_name
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // transfer_status
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // unread_count
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // msg_time
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // create_time
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // top_flag
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)) // top_time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Msg_group entity, int offset) {
        // Overwrites every field of an existing object, including id, instead of allocating one.
        // It uses the same offsets and null handling as the other readEntity, so both must change
        // together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setApp_code(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setApp_data_type(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecord_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setTemplateId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setGroup_type(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroup_id(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setOther_id(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setContent(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setContent_type(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDirectiond(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSender_id(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setSender_name(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTransfer_status(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setUnread_count(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setMsg_time(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        entity.setCreate_time(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setTop_flag(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setTop_time(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
    }

    @Override
    protected String updateKeyAfterInsert(Msg_group entity, long rowId) {
        // The key is the caller-chosen text id, so the SQLite rowId is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(Msg_group entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities have setters and may be updated and
        // refreshed in place, as the second readEntity does.
        return true;
    }

}
