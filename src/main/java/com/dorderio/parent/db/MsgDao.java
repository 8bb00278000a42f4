/*
 * Maps Msg entities to and from rows of the SQLite table msg on top of greenDAO's AbstractDao,
 * keyed by the TEXT column id. One column order ties the parts together: each Property's ordinal,
 * its position in the CREATE TABLE statement, its cursor offset in readEntity and its one-based
 * bind index in bindValues (ordinal plus one) must agree, so adding or moving a column means
 * changing all four in step. Writes go from the entity through bindValues into a prepared
 * statement; reads go from a cursor through readEntity, which builds a new Msg or refills an
 * existing one. Dates are kept as epoch milliseconds in INTEGER columns.
 */
package com.dorderio.parent.db;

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

    /**
     * Same name that createTable and dropTable spell out literally in their SQL, so renaming the
     * table means changing all three places.
     */
    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; Id is
         * the only property whose flag is true, matching the single PRIMARY KEY column, and each
         * ordinal doubles as the cursor column index used by readEntity.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        /**
         * Integer-typed properties map to INTEGER columns; their values are written with bindLong,
         * which widens the int, and read back with getInt.
         */
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Org_id = new Property(3, Integer.class, "org_id", false, "org_id");
        public final static Property Type = new Property(4, String.class, "type", false, "type");
        public final static Property Content = new Property(5, String.class, "content", false, "content");
        public final static Property Content_type = new Property(6, String.class, "content_type", false, "content_type");
        public final static Property Directiond = new Property(7, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(8, Integer.class, "sender_id", false, "sender_id");
        public final static Property Sender_name = new Property(9, String.class, "sender_name", false, "sender_name");
        public final static Property Sender_sex = new Property(10, Integer.class, "sender_sex", false, "sender_sex");
        public final static Property Sender_head_id = new Property(11, Integer.class, "sender_head_id", false, "sender_head_id");
        public final static Property Receiver_id = new Property(12, Integer.class, "receiver_id", false, "receiver_id");
        public final static Property Receivers_count = new Property(13, Integer.class, "receivers_count", false, "receivers_count");
        public final static Property Group_type = new Property(14, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(15, Integer.class, "group_id", false, "group_id");
        public final static Property Group_name = new Property(16, String.class, "group_name", false, "group_name");
        public final static Property App_code = new Property(17, String.class, "app_code", false, "app_code");
        public final static Property App_data_type = new Property(18, String.class, "app_data_type", false, "app_data_type");
        public final static Property Record_id = new Property(19, Integer.class, "record_id", false, "record_id");
        public final static Property TemplateId = new Property(20, Integer.class, "templateId", false, "templateId");
        public final static Property View_status = new Property(21, Integer.class, "view_status", false, "view_status");
        public final static Property Play_status = new Property(22, Integer.class, "play_status", false, "play_status");
        public final static Property Transfer_status = new Property(23, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Retry_times = new Property(24, Integer.class, "retry_times", false, "retry_times");
        public final static Property File_path = new Property(25, String.class, "file_path", false, "file_path");
        /**
         * Sizes are Long rather than Integer and are read with getLong, so they can hold byte
         * counts beyond the int range, such as 3000000000.
         */
        public final static Property File_size = new Property(26, Long.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(27, Long.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Thumbnail_path = new Property(28, String.class, "thumbnail_path", false, "thumbnail_path");
        public final static Property Thumbnail = new Property(29, Integer.class, "thumbnail", false, "thumbnail");
        public final static Property Thumbnail_transfer_status = new Property(30, Integer.class, "thumbnail_transfer_status", false, "thumbnail_transfer_status");
        public final static Property Thumbnail_size = new Property(31, Long.class, "thumbnail_size", false, "thumbnail_size");
        public final static Property Thumbnail_transferred_size = new Property(32, Long.class, "thumbnail_transferred_size", false, "thumbnail_transferred_size");
        public final static Property Seconds = new Property(33, Integer.class, "seconds", false, "seconds");
        public final static Property Width = new Property(34, Integer.class, "width", false, "width");
        public final static Property Height = new Property(35, Integer.class, "height", false, "height");
        public final static Property Location_addr = new Property(36, String.class, "location_addr", false, "location_addr");
        /**
         * Date properties live in INTEGER columns as milliseconds since the epoch: bindValues
         * writes Date.getTime() and readEntity wraps the long in a new Date, so a stored 1500
         * becomes a Date 1.5 seconds after the epoch.
         */
        public final static Property Msg_time = new Property(37, java.util.Date.class, "msg_time", false, "msg_time");
        public final static Property Create_time = new Property(38, java.util.Date.class, "create_time", false, "create_time");
    };

    /**
     * Passes the table configuration and the owning session straight to AbstractDao; this class
     * keeps no state of its own beyond what the base class holds.
     */
    public MsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists chooses between a statement that fails when msg already exists and one that
        // leaves an existing table, with its old columns, untouched.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are listed in ordinal order 0 to 38, so the 39 columns line up with the
        // Properties ordinals and the cursor offsets in readEntity; only id is NOT NULL, and every
        // other column accepts NULL, which is what an unbound parameter in bindValues produces.
        db.execSQL("CREATE TABLE " + constraint + "'msg' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'server_id' INTEGER ," + // 1: server_id
                "'user_id' INTEGER ," + // 2: user_id
                "'org_id' INTEGER ," + // 3: org_id
                "'type' TEXT ," + // 4: type
                "'content' TEXT ," + // 5: content
                "'content_type' TEXT ," + // 6: content_type
                "'directiond' TEXT ," + // 7: directiond
                "'sender_id' INTEGER ," + // 8: sender_id
                "'sender_name' TEXT ," + // 9: sender_name
                "'sender_sex' INTEGER ," + // 10: sender_sex
                "'sender_head_id' INTEGER ," + // 11: sender_head_id
                "'receiver_id' INTEGER ," + // 12: receiver_id
                "'receivers_count' INTEGER ," + // 13: receivers_count
                "'group_type' TEXT ," + // 14: group_type
                "'group_id' INTEGER ," + // 15: group_id
                "'group_name' TEXT ," + // 16: group_name
                "'app_code' TEXT ," + // 17: app_code
                "'app_data_type' TEXT ," + // 18: app_data_type
                "'record_id' INTEGER ," + // 19: record_id
                "'templateId' INTEGER ," + // 20: templateId
                "'view_status' INTEGER ," + // 21: view_status
                "'play_status' INTEGER ," + // 22: play_status
                "'transfer_status' INTEGER ," + // 23: transfer_status
                "'retry_times' INTEGER ," + // 24: retry_times
                "'file_path' TEXT ," + // 25: file_path
                "'file_size' INTEGER ," + // 26: file_size
                "'file_transferred_size' INTEGER ," + // 27: file_transferred_size
                "'thumbnail_path' TEXT ," + // 28: thumbnail_path
                "'thumbnail' INTEGER ," + // 29: thumbnail
                "'thumbnail_transfer_status' INTEGER ," + // 30: thumbnail_transfer_status
                "'thumbnail_size' INTEGER ," + // 31: thumbnail_size
                "'thumbnail_transferred_size' INTEGER ," + // 32: thumbnail_transferred_size
                "'seconds' INTEGER ," + // 33: seconds
                "'width' INTEGER ," + // 34: width
                "'height' INTEGER ," + // 35: height
                "'location_addr' TEXT ," + // 36: location_addr
                "'msg_time' INTEGER ," + // 37: msg_time
                "'create_time' INTEGER);"); // 38: create_time
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when the table is absent, with true it does
        // nothing then; either way dropping discards every stored message row.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'msg'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        // The statement is reused across entities, so old bindings must be cleared first: null
        // fields are simply not bound below and stay NULL, and without this call a null field
        // would carry over the previous entity's value.
        stmt.clearBindings();

        // Bind indices are one-based, one above the Property ordinal: id has ordinal 0 and goes to
        // index 1, create_time has ordinal 38 and goes to index 39. A null id is left unbound,
        // which is NULL, so id must be set before an insert because its column is NOT NULL.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // The Integer is unboxed and widened to long for bindLong; reading the getter once
            // into a local means the null check and the bind use the same value.
            stmt.bindLong(2, server_id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }

        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(4, org_id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }

        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(7, content_type);
        }

        String directiond = entity.getDirectiond();
        if (directiond != null) {
            stmt.bindString(8, directiond);
        }

        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(9, sender_id);
        }

        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(10, sender_name);
        }

        Integer sender_sex = entity.getSender_sex();
        if (sender_sex != null) {
            stmt.bindLong(11, sender_sex);
        }

        Integer sender_head_id = entity.getSender_head_id();
        if (sender_head_id != null) {
            stmt.bindLong(12, sender_head_id);
        }

        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(13, receiver_id);
        }

        Integer receivers_count = entity.getReceivers_count();
        if (receivers_count != null) {
            stmt.bindLong(14, receivers_count);
        }

        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(15, group_type);
        }

        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(16, group_id);
        }

        String group_name = entity.getGroup_name();
        if (group_name != null) {
            stmt.bindString(17, group_name);
        }

        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(18, app_code);
        }

        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(19, app_data_type);
        }

        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(20, record_id);
        }

        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindLong(21, templateId);
        }

        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(22, view_status);
        }

        Integer play_status = entity.getPlay_status();
        if (play_status != null) {
            stmt.bindLong(23, play_status);
        }

        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(24, transfer_status);
        }

        Integer retry_times = entity.getRetry_times();
        if (retry_times != null) {
            stmt.bindLong(25, retry_times);
        }

        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(26, file_path);
        }

        // Long fields bind without widening; a size of 0 is bound as 0 and stays distinct from
        // null, which leaves the column NULL.
        Long file_size = entity.getFile_size();
        if (file_size != null) {
            stmt.bindLong(27, file_size);
        }

        Long file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(28, file_transferred_size);
        }

        String thumbnail_path = entity.getThumbnail_path();
        if (thumbnail_path != null) {
            stmt.bindString(29, thumbnail_path);
        }

        Integer thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindLong(30, thumbnail);
        }

        Integer thumbnail_transfer_status = entity.getThumbnail_transfer_status();
        if (thumbnail_transfer_status != null) {
            stmt.bindLong(31, thumbnail_transfer_status);
        }

        Long thumbnail_size = entity.getThumbnail_size();
        if (thumbnail_size != null) {
            stmt.bindLong(32, thumbnail_size);
        }

        Long thumbnail_transferred_size = entity.getThumbnail_transferred_size();
        if (thumbnail_transferred_size != null) {
            stmt.bindLong(33, thumbnail_transferred_size);
        }

        Integer seconds = entity.getSeconds();
        if (seconds != null) {
            stmt.bindLong(34, seconds);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(35, width);
        }

        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(36, height);
        }

        String location_addr = entity.getLocation_addr();
        if (location_addr != null) {
            stmt.bindString(37, location_addr);
        }

        // Only the millisecond value from getTime() is stored, so a Date 2500 ms after the epoch
        // is written as 2500 and read back as an equal Date.
        java.util.Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            stmt.bindLong(38, msg_time.getTime());
        }

        // Index 39 is the last parameter and corresponds to create_time, the 39th column, so the
        // prepared statement's column list must follow the same order for each value to land in
        // its column.
        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(39, create_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block, at offset itself; the isNull
        // check makes a NULL column come back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Builds a new Msg from 39 consecutive cursor columns starting at offset, which lets the same
     * code read msg columns placed after other columns in a joined query: with offset 5, id comes
     * from column 5 and create_time from column 43.
     */
    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first so a NULL column maps to a null field rather
        // than whatever getInt, getLong or getString would return for it; the arguments follow the
        // Msg constructor's parameter order, which must stay equal to the column order.
        Msg entity = new Msg( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // org_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content_type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // directiond
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // sender_id
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // sender_name
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // sender_sex
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // sender_head_id
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // receiver_id
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // receivers_count
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // group_type
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // group_id
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // group_name
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // app_code
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // app_data_type
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // record_id
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // templateId
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // view_status
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // play_status
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // transfer_status
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // retry_times
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // file_path
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26), // file_size
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // file_transferred_size
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // thumbnail_path
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // thumbnail
            cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30), // thumbnail_transfer_status
            cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31), // thumbnail_size
            cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32), // thumbnail_transferred_size
            cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // seconds
            cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34), // width
            cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // height
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // location_addr
            cursor.isNull(offset + 37) ? null : new java.util.Date(cursor.getLong(offset + 37)), // msg_time
            cursor.isNull(offset + 38) ? null : new java.util.Date(cursor.getLong(offset + 38)) // create_time
        );
        // No field is derived or defaulted here, so a row with only id set yields a Msg whose
        // other 38 fields are null.
        return entity;
    }

    /**
     * Overwrites every field of an existing Msg from the cursor instead of allocating a new one,
     * with the same offset rule and null handling as the other readEntity; a NULL column sets its
     * field to null, so no earlier value survives.
     */
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // The key is overwritten too, so refilling an entity from a row with a different id
        // changes that entity's identity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setOrg_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDirectiond(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSender_id(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSender_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSender_sex(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setSender_head_id(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setReceiver_id(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setReceivers_count(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setGroup_type(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setGroup_id(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setGroup_name(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setApp_code(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setApp_data_type(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setRecord_id(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTemplateId(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setView_status(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setPlay_status(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setTransfer_status(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setRetry_times(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setFile_path(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setFile_size(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
        entity.setFile_transferred_size(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setThumbnail_path(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setThumbnail(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setThumbnail_transfer_status(cursor.isNull(offset + 30) ? null : cursor.getInt(offset + 30));
        entity.setThumbnail_size(cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31));
        entity.setThumbnail_transferred_size(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
        entity.setSeconds(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setWidth(cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34));
        entity.setHeight(cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35));
        entity.setLocation_addr(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        // A NULL msg_time clears the field, while a stored 0 becomes a Date at the epoch itself
        // rather than null.
        entity.setMsg_time(cursor.isNull(offset + 37) ? null : new java.util.Date(cursor.getLong(offset + 37)));
        entity.setCreate_time(cursor.isNull(offset + 38) ? null : new java.util.Date(cursor.getLong(offset + 38)));
    }

    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        // The key is the caller-supplied TEXT id, not SQLite's row id, so rowId is ignored and the
        // entity's existing id is reported back unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(Msg entity) {
        // Returns null for a null entity instead of throwing, and also null for an entity whose id
        // was never set.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that stored Msg rows may be changed after insertion.
        return true;
    }

}
