/*
 * Stores and reads login history entries in the SQLite table login_histories, using the helper
 * built in the constructor. Each public method gets its own database from the helper and closes it
 * in a finally block, so no handle is kept between calls. save writes a row and then reads it back
 * through load, which opens a second handle while save's handle is still open. load and loadAll
 * both turn cursor rows into LoginHistory objects through getItem.
 */
package omms.com.hamoride.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.entity.LoginHistory;

public class LoginHistoryDBController {
    private static final String TAG = LoginHistoryDBController.class.getSimpleName();
    private LoginHistoryDBHelper helper = null;

    public LoginHistoryDBController(Context context){
        helper = new LoginHistoryDBHelper(context);
    }

    public LoginHistory save(LoginHistory loginHistory){
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("omms_id", loginHistory.getOmmsId());
            contentValues.put("zone_id", loginHistory.getZoneId());
            contentValues.put("zone_name", loginHistory.getZoneName());
            contentValues.put("language_code", loginHistory.getLanguageCode());
            // replace inserts the row, first deleting any row that conflicts on a unique key, and
            // returns the new row id (or -1 on error); that id goes straight to load.
            long id = db.replace("login_histories", null, contentValues);
            // The returned object is read from the table rather than built from the argument, so
            // it carries the row id assigned by the insert.
            return load(id);
        } finally {
            db.close();
        }
    }

    public void delete(LoginHistory loginHistory) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String sql = "_id=?";
            // Matches only on the entity's row id; if no row has that id, nothing is deleted and
            // no error is raised.
            db.delete("login_histories", sql, new String[]{String.valueOf(loginHistory.getRowid())});
        } finally {
            db.close();
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // The condition _id>-1 matches every row with an id of zero or more, which empties the
            // table through a single SQL statement.
            String sql = "delete from login_histories where _id>-1;";
            db.execSQL(sql);
        } finally {
            db.close();
        }
    }

    public List<LoginHistory> loadAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<LoginHistory> loginHistories = new ArrayList<>();

        try {
            // Sorting by created_at DESC puts the most recent login first in the returned list.
            String sql = "select " +
                    " * " +
                    " from login_histories" +
                    " order by created_at DESC" +
                    ";";
            Cursor c = db.rawQuery(sql, null);
            try {
                // On an empty table moveToFirst returns false, the loop is skipped and an empty
                // list is returned rather than null.
                if (c.moveToFirst()) {
                    do {
                        LoginHistory loginHistory = getItem(c);
                        loginHistories.add(loginHistory);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return loginHistories;
    }

    public LoginHistory load(long id){
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            String sql = "select " +
                    " * " +
                    " from login_histories" +
                    " where _id = '" + id + "'" +
                    ";";
            Cursor c = db.rawQuery(sql, null);
            try {
                // The query matches on the primary key, so at most one row comes back and only the
                // first row is read.
                c.moveToFirst();
                return getItem(c);
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Reads columns by position, not by name: 0 is the row id, 1 to 3 are ommsId, zoneId and
     * zoneName, and 5 is the language code, while index 4 is not read. These indices must follow
     * the table's column order, so adding or reordering columns in the helper shifts them.
     */
    private LoginHistory getItem(Cursor c){
        LoginHistory loginHistory = new LoginHistory();
        // The long row id is narrowed to int, so ids above Integer.MAX_VALUE would wrap to
        // negative values.
        loginHistory.setRowid((int)c.getLong(0));
        loginHistory.setOmmsId(c.getString(1));
        loginHistory.setZoneId(c.getString(2));
        loginHistory.setZoneName(c.getString(3));
        loginHistory.setLanguageCode(c.getString(5));

        return loginHistory;
    }

}
