/*
 * Maps Attachment objects to the attachment table through greenDAO's AbstractDao. DaoMaster calls
 * createTable and dropTable; bindValues writes an entity into a prepared insert or update
 * statement, and readKey and the two readEntity forms rebuild it from a cursor row starting at a
 * column offset. The key is the caller's text id, not a generated row id: a null id binds NULL
 * into a NOT NULL primary key and the insert fails. Column ordinals 0–4 must stay aligned across
 * Properties, the CREATE statement, bindValues and both readEntity methods.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table attachment.
 */
public class AttachmentDao extends AbstractDao<Attachment, String> {

    public static final String TABLENAME = "attachment";

    /**
     * Properties of entity Attachment, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; the
         * ordinals double as cursor indexes relative to offset.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property File_size = new Property(2, Integer.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(3, Integer.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Transfer_status = new Property(4, Integer.class, "transfer_status", false, "transfer_status");
    };

    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'attachment' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'server_id' INTEGER ," + // 1: server_id
                "'file_size' INTEGER ," + // 2: file_size
                "'file_transferred_size' INTEGER ," + // 3: file_transferred_size
                "'transfer_status' INTEGER);"); // 4: transfer_status
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'attachment'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        // The statement is reused, and a null field skips its bind; clearing first makes that slot
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, one above the column ordinal.
            stmt.bindString(1, id);
        }

        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(2, server_id);
        }

        Integer file_size = entity.getFile_size();
        if (file_size != null) {
            stmt.bindLong(3, file_size);
        }

        Integer file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(4, file_transferred_size);
        }

        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(5, transfer_status);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the id column; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        // Each isNull check keeps SQL NULL as Java null rather than relying on what getInt returns
        // for NULL.
        Attachment entity = new Attachment( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // file_size
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // file_transferred_size
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // transfer_status
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        // Same mapping as the constructor path, written into an object the caller already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setFile_size(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setFile_transferred_size(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTransfer_status(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    @Override
    protected String updateKeyAfterInsert(Attachment entity, long rowId) {
        // The key is the caller's id, so the SQLite row id from the insert is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(Attachment entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True: Attachment has a setter for every column, which the in-place readEntity uses.
        return true;
    }

}
