package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. logininfo holds the PIN in its first column. Each call opens what it uses
 * and closes it again, as the callers do after they read.
 */
public class LockDatabase {
    public SQLiteOpenHelper dbHelper;

    public LockDatabase(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "applocker.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table logininfo (password text, datetxt text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void clearTable(String table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }

    public void insertRow(ContentValues values, String table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(table, null, values);
        db.close();
    }
}
