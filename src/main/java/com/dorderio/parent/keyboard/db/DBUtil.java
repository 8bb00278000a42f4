package com.dorderio.parent.keyboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/**
 * 表情库：表 emoticonset 存每套表情的设置，表 emoticons 存每个表情，按套名关联，按写入顺序读出。
 */
public class DBUtil {
    private static final String DB_NAME = "emoticons.db";
    /**
     * Raising this runs onUpgrade, which leaves both tables unchanged.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_SET = "emoticonset";
    private static final String TABLE_EMOTICON = "emoticons";

    private DBHelper helper;

    public DBUtil(Context context) {
        // Uses the application context so the helper does not hold on to the caller's context.
        helper = new DBHelper(context.getApplicationContext());
    }

    public void insertEmoticonSet(EmoticonSetBean bean) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // An exception part-way rolls back the set row and its emoticons together, because
        // setTransactionSuccessful is then never reached.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", bean.getName());
            values.put("line", bean.getLine());
            values.put("row", bean.getRow());
            values.put("iconuri", bean.getIconUri());
            values.put("itempadding", bean.getItemPadding());
            values.put("verticalspacing", bean.getVerticalSpacing());
            values.put("showdelbtn", bean.isShowDelBtn() ? 1 : 0);
            // There is no unique constraint, so inserting the same name twice adds a second row
            // and a second copy of every emoticon.
            db.insert(TABLE_SET, null, values);
            if (bean.getEmoticonList() != null) {
                for (EmoticonBean emoticon : bean.getEmoticonList()) {
                    ContentValues item = new ContentValues();
                    item.put("setname", bean.getName());
                    item.put("eventtype", emoticon.getEventType());
                    item.put("iconuri", emoticon.getIconUri());
                    item.put("content", emoticon.getContent());
                    db.insert(TABLE_EMOTICON, null, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<EmoticonSetBean> queryEmoticonSet(String... names) {
        // Null or no names yields an empty list, not every set.
        if (names == null || names.length == 0) {
            return new ArrayList<EmoticonSetBean>();
        }
        // One placeholder per name; 3 names give "name in (?,?,?)". The names are bound as
        // arguments and never joined into the SQL.
        StringBuilder where = new StringBuilder("name in (");
        for (int i = 0; i < names.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(")");
        return querySets(where.toString(), names);
    }

    public ArrayList<EmoticonSetBean> queryAllEmoticonSet() {
        return querySets(null, null);
    }

    private ArrayList<EmoticonSetBean> querySets(String where, String[] args) {
        ArrayList<EmoticonSetBean> list = new ArrayList<EmoticonSetBean>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Sorting by the autoincrement _id returns the sets in insert order.
        Cursor cursor = db.query(TABLE_SET, null, where, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                EmoticonSetBean bean = new EmoticonSetBean(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("line")), cursor.getInt(cursor.getColumnIndex("row")));
                bean.setIconUri(cursor.getString(cursor.getColumnIndex("iconuri")));
                bean.setItemPadding(cursor.getInt(cursor.getColumnIndex("itempadding")));
                bean.setVerticalSpacing(cursor.getInt(cursor.getColumnIndex("verticalspacing")));
                // Stored as 1 or 0 by insertEmoticonSet.
                bean.setShowDelBtn(cursor.getInt(cursor.getColumnIndex("showdelbtn")) == 1);
                // Runs a second query on the same db while this cursor is still open.
                bean.setEmoticonList(queryEmoticons(db, bean.getName()));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private ArrayList<EmoticonBean> queryEmoticons(SQLiteDatabase db, String setName) {
        ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
        Cursor cursor = db.query(TABLE_EMOTICON, new String[]{"eventtype", "iconuri", "content"}, "setname=?",
                new String[]{setName}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection order above.
                list.add(new EmoticonBean(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void cleanup() {
        helper.close();
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_SET + " (_id integer primary key autoincrement, name text, line integer,"
                    + " row integer, iconuri text, itempadding integer, verticalspacing integer, showdelbtn integer)");
            db.execSQL("create table " + TABLE_EMOTICON + " (_id integer primary key autoincrement, setname text,"
                    + " eventtype integer, iconuri text, content text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
