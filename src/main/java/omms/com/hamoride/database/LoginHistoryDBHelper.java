package omms.com.hamoride.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ログイン履歴DBのヘルパー
 * LoginHistoryDBController reads rows by column position, so the column order of login_histories
 * is fixed: _id, omms_id, zone_id, zone_name, created_at, language_code.
 */
public class LoginHistoryDBHelper extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME = "login_history.db";
    /** DBバージョン */
    private static final int DB_VERSION = 1;

    /**
     * created_at is never written by the controller, so it takes the insert time by default and
     * orders the history newest first. It keeps milliseconds, so logins within the same second
     * still sort in order.
     * One row per user and zone: the controller saves with replace(), which with this UNIQUE
     * constraint deletes the earlier row of the same user and zone and inserts a new one, so a
     * repeated login moves to the top with its latest language code instead of adding a duplicate.
     */
    private static final String CREATE_TABLE = "create table login_histories ("
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " omms_id TEXT,"
            + " zone_id TEXT,"
            + " zone_name TEXT,"
            + " created_at TIMESTAMP DEFAULT (STRFTIME('%Y-%m-%d %H:%M:%f', 'now')),"
            + " language_code TEXT,"
            + " UNIQUE(omms_id, zone_id)"
            + ");";

    public LoginHistoryDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }
}
