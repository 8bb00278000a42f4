/*
 * Maps File_record to the file_record table through greenDAO's AbstractDao: static createTable and
 * dropTable for DaoMaster, bindValues to fill an insert or update statement, and readKey plus two
 * readEntity forms to rebuild rows from a cursor at a column offset. Thirteen columns, ordinals
 * 0–12, must stay aligned across Properties, the CREATE statement, the 1-based binds and the
 * cursor reads. The only type conversion is create_time, kept as a long count of milliseconds in
 * an INTEGER column.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table file_record.
 */
public class File_recordDao extends AbstractDao<File_record, String> {

    public static final String TABLENAME = "file_record";

    /**
     * Properties of entity File_record, for QueryBuilder.
     */
    public static class Properties {
        /**
         * The key flag marks id as primary key; it is a text key the caller sets, not an
         * autoincrement row id.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property Group_id = new Property(3, Integer.class, "group_id", false, "group_id");
        public final static Property Other_id = new Property(4, Integer.class, "other_id", false, "other_id");
        public final static Property Type = new Property(5, String.class, "type", false, "type");
        public final static Property Category = new Property(6, String.class, "category", false, "category");
        public final static Property File_name = new Property(7, String.class, "file_name", false, "file_name");
        public final static Property File_path = new Property(8, String.class, "file_path", false, "file_path");
        public final static Property Group_name = new Property(9, String.class, "group_name", false, "group_name");
        public final static Property Group_type = new Property(10, String.class, "group_type", false, "group_type");
        /**
         * Read back with getLong, so sizes past the int range survive the round trip.
         */
        public final static Property File_size = new Property(11, Long.class, "file_size", false, "file_size");
        /**
         * Date property stored as INTEGER; the conversion happens in bindValues and readEntity.
         */
        public final static Property Create_time = new Property(12, java.util.Date.class, "create_time", false, "create_time");
    };

    public File_recordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, an existing table makes execSQL throw SQLException.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only id carries a constraint; every other column accepts NULL, matching the null checks
        // in bindValues.
        db.execSQL("CREATE TABLE " + constraint + "'file_record' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'user_id' INTEGER ," + // 1: user_id
                "'org_id' INTEGER ," + // 2: org_id
                "'group_id' INTEGER ," + // 3: group_id
                "'other_id' INTEGER ," + // 4: other_id
                "'type' TEXT ," + // 5: type
                "'category' TEXT ," + // 6: category
                "'file_name' TEXT ," + // 7: file_name
                "'file_path' TEXT ," + // 8: file_path
                "'group_name' TEXT ," + // 9: group_name
                "'group_type' TEXT ," + // 10: group_type
                "'file_size' INTEGER ," + // 11: file_size
                "'create_time' INTEGER);"); // 12: create_time
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw; DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'file_record'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, File_record entity) {
        // The statement is reused, so clearing resets all thirteen slots to NULL and a null field
        // is not left with the previous entity's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Parameter index is ordinal + 1: id at ordinal 0 binds to 1, create_time at ordinal
            // 12 binds to 13.
            stmt.bindString(1, id);
        }

        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            // The Integer unboxes and widens to the long that bindLong takes.
            stmt.bindLong(2, user_id);
        }

        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }

        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(4, group_id);
        }

        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(5, other_id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }

        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(8, file_name);
        }

        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(9, file_path);
        }

        String group_name = entity.getGroup_name();
        if (group_name != null) {
            stmt.bindString(10, group_name);
        }

        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(11, group_type);
        }

        Long file_size = entity.getFile_size();
        if (file_size != null) {
            stmt.bindLong(12, file_size);
        }

        java.util.Date create_time = entity.getCreate_time();
        if (create_time != null) {
            // A Date becomes its millisecond count, so new Date(0) is stored as 0; readEntity
            // reverses this with new Date(long).
            stmt.bindLong(13, create_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset shifts every column index, so the same code reads rows whose entity columns start
        // later in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public File_record readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so NULL becomes Java null instead of whatever
        // getInt or getLong returns for it; a stored create_time of 1000 becomes a Date one second
        // after the epoch.
        File_record entity = new File_record( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // group_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // other_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // category
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // file_name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // file_path
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // group_name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // group_type
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // file_size
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)) // create_time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, File_record entity, int offset) {
        // Same mapping as the constructor path, but through the setters of an object greenDAO
        // already holds, so it can be refreshed in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroup_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setOther_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFile_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFile_path(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGroup_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setGroup_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFile_size(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setCreate_time(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
    }

    @Override
    protected String updateKeyAfterInsert(File_record entity, long rowId) {
        // The key is text, so the SQLite rowId from the insert is ignored and the caller's id
        // returned.
        return entity.getId();
    }

    @Override
    public String getKey(File_record entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True: File_record has a setter for every column, which the in-place readEntity relies
        // on.
        return true;
    }

}
