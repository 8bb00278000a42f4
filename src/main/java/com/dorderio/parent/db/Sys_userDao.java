/*
 * Maps Sys_user objects to the sys_user SQLite table for greenDAO's AbstractDao, keyed by the text
 * id. createTable and dropTable manage the schema, bindValues writes the 17 fields into a
 * statement, and the readEntity methods and readKey read them back from a cursor. One column order
 * ties these together: Property ordinal n is cursor column offset+n and statement parameter n+1.
 * Adding, removing or reordering a field means changing the Properties, createTable, bindValues
 * and both readEntity methods together.
 */
package com.dorderio.parent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table sys_user.
 */
public class Sys_userDao extends AbstractDao<Sys_user, String> {

    /**
     * Table name that greenDAO uses when it builds SQL for this DAO; it must match the literal in
     * createTable and dropTable.
     */
    public static final String TABLENAME = "sys_user";

    /**
     * Properties of entity Sys_user, for QueryBuilder.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must equal the column's position in createTable, because readEntity
         * reads column offset+ordinal.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        /**
         * The four Integer properties map to INTEGER columns; the rest of the fields after sex are
         * TEXT.
         */
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property Dep_id = new Property(2, Integer.class, "dep_id", false, "dep_id");
        public final static Property Head_id = new Property(3, Integer.class, "head_id", false, "head_id");
        public final static Property Sex = new Property(4, Integer.class, "sex", false, "sex");
        public final static Property Code = new Property(5, String.class, "code", false, "code");
        public final static Property Name = new Property(6, String.class, "name", false, "name");
        public final static Property Post = new Property(7, String.class, "post", false, "post");
        public final static Property Motto = new Property(8, String.class, "motto", false, "motto");
        public final static Property Email = new Property(9, String.class, "email", false, "email");
        public final static Property Mobile = new Property(10, String.class, "mobile", false, "mobile");
        public final static Property Tel_short = new Property(11, String.class, "tel_short", false, "tel_short");
        public final static Property Tel_work = new Property(12, String.class, "tel_work", false, "tel_work");
        public final static Property Tel_home = new Property(13, String.class, "tel_home", false, "tel_home");
        public final static Property Tel_other = new Property(14, String.class, "tel_other", false, "tel_other");
        public final static Property Dep_name = new Property(15, String.class, "dep_name", false, "dep_name");
        public final static Property Netstatus = new Property(16, String.class, "netstatus", false, "netstatus");
    };

    /**
     * The config carries the open database and table metadata for this DAO, and the session ties
     * it to the other DAOs that share that database.
     */
    public Sys_userDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table leaves the
        // table and its rows untouched instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here defines the positions used by the Properties ordinals, the bind
        // indexes and the cursor offsets below.
        db.execSQL("CREATE TABLE " + constraint + "'sys_user' (" + //
                "'id' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'server_id' INTEGER ," + // 1: server_id
                "'dep_id' INTEGER ," + // 2: dep_id
                "'head_id' INTEGER ," + // 3: head_id
                "'sex' INTEGER ," + // 4: sex
                "'code' TEXT ," + // 5: code
                "'name' TEXT ," + // 6: name
                "'post' TEXT ," + // 7: post
                "'motto' TEXT ," + // 8: motto
                "'email' TEXT ," + // 9: email
                "'mobile' TEXT ," + // 10: mobile
                "'tel_short' TEXT ," + // 11: tel_short
                "'tel_work' TEXT ," + // 12: tel_work
                "'tel_home' TEXT ," + // 13: tel_home
                "'tel_other' TEXT ," + // 14: tel_other
                "'dep_name' TEXT ," + // 15: dep_name
                "'netstatus' TEXT);"); // 16: netstatus
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite raises an error if the table is absent; with true, the drop
        // is a no-op in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'sys_user'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sys_user entity) {
        // Statements can be reused across entities, so clearing first stops a value bound for an
        // earlier entity from staying in a slot whose field is now null. A slot left unbound is
        // written as SQL NULL.
        stmt.clearBindings();

        String id = entity.getId();
        // A null id leaves parameter 1 as NULL, so the insert fails on the primary key's NOT NULL
        // constraint.
        if (id != null) {
            stmt.bindString(1, id);
        }

        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // Bind indexes are 1-based, one more than the Property ordinal: server_id has ordinal
            // 1 and binds at 2. The Integer unboxes and widens to long.
            stmt.bindLong(2, server_id);
        }

        Integer dep_id = entity.getDep_id();
        if (dep_id != null) {
            stmt.bindLong(3, dep_id);
        }

        Integer head_id = entity.getHead_id();
        if (head_id != null) {
            stmt.bindLong(4, head_id);
        }

        Integer sex = entity.getSex();
        if (sex != null) {
            stmt.bindLong(5, sex);
        }

        String code = entity.getCode();
        if (code != null) {
            // Text fields are bound the same way from index 6 on, each skipped when null so that
            // its column is stored as NULL.
            stmt.bindString(6, code);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String post = entity.getPost();
        if (post != null) {
            stmt.bindString(8, post);
        }

        String motto = entity.getMotto();
        if (motto != null) {
            stmt.bindString(9, motto);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }

        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(11, mobile);
        }

        String tel_short = entity.getTel_short();
        if (tel_short != null) {
            stmt.bindString(12, tel_short);
        }

        String tel_work = entity.getTel_work();
        if (tel_work != null) {
            stmt.bindString(13, tel_work);
        }

        String tel_home = entity.getTel_home();
        if (tel_home != null) {
            stmt.bindString(14, tel_home);
        }

        String tel_other = entity.getTel_other();
        if (tel_other != null) {
            stmt.bindString(15, tel_other);
        }

        String dep_name = entity.getDep_name();
        if (dep_name != null) {
            stmt.bindString(16, dep_name);
        }

        String netstatus = entity.getNetstatus();
        if (netstatus != null) {
            // Index 17 is the last of the 17 columns (ordinal 16); a new field would bind at 18.
            stmt.bindString(17, netstatus);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset, so greenDAO can find a cached entity
        // before building a new one from the row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Sys_user readEntity(Cursor cursor, int offset) {
        // Builds a fresh object from 17 consecutive columns starting at offset. For example, with
        // offset 5 the id comes from column 5 and netstatus from column 21, which lets the row sit
        // after other tables' columns in a joined cursor. isNull is checked before each getter, so
        // NULL becomes null and not 0 or an empty value.
        Sys_user entity = new Sys_user( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // dep_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // head_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sex
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // code
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // post
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // motto
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // email
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // mobile
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // tel_short
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // tel_work
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // tel_home
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // tel_other
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // dep_name
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // netstatus
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Sys_user entity, int offset) {
        // Overwrites every field of an existing object in place from the same column positions as
        // the other readEntity, so an object that is already held elsewhere sees the stored
        // values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDep_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setHead_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSex(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPost(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMotto(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMobile(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTel_short(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTel_work(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTel_home(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTel_other(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDep_name(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNetstatus(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
    }

    @Override
    protected String updateKeyAfterInsert(Sys_user entity, long rowId) {
        // The key is the caller-supplied text id, so the SQLite rowId returned by the insert is
        // ignored.
        return entity.getId();
    }

    @Override
    public String getKey(Sys_user entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update and refresh on these objects.
        return true;
    }

}
