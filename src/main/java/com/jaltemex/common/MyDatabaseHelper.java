/*
 * Keeps a small SQLite log of typed text entries in the history table of log.db, shared through a
 * lazily created singleton. The first getInstance call builds the helper on the application
 * context and runs flush at once, so entries older than three days are dropped once per process
 * before callers read or write. addLog stamps each entry with a formatted local time and passes it
 * to insertLog. getAllLog reads every row back, newest first, ordered by the Timestamp column that
 * the database fills in.
 */
package com.jaltemex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * A different number makes SQLiteOpenHelper call onUpgrade, which drops the table and all
     * stored entries before recreating it.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "log.db";
    private static final String TABLE_NAME = "history";
    private static final String ID = "_Id";
    private static final String LOG_TIME = "time";
    private static final String LOG_TYPE = "type";
    private static final String LOG_TEXT = "text";


    private static MyDatabaseHelper sInstance;


    /**
     * Synchronized so that two threads making the first call still create only one helper; later
     * calls ignore the context argument.
     */
    public static synchronized MyDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new MyDatabaseHelper(context.getApplicationContext());
            // flush opens a writable database, so log.db is created or upgraded right here on
            // first use.
            sInstance.flush();
        }
        return sInstance;
    }


    private Context mContext;
    private static final String SELECT_ALL = "SELECT * FROM " + TABLE_NAME;


    /**
     * insertLog never writes Timestamp; SQLite fills it from CURRENT_TIMESTAMP in UTC, and both
     * getAllLog's ordering and flush depend on it rather than on the text time column.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + LOG_TIME + " TEXT," + LOG_TYPE + " TEXT ," + LOG_TEXT + " TEXT," + "Timestamp" + " " + "DATETIME DEFAULT CURRENT_TIMESTAMP);";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    // for create table
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception exception) {
            // The exception is shown as a toast and not rethrown, so onCreate returns normally
            // even when the table was not created.
            Toast.makeText(mContext, "Exception", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both version numbers are ignored: any version change discards every row.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; the int type goes into a
     * TEXT column.
     */
    public long insertLog(String timestamp, int type, String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LOG_TIME, timestamp);
        values.put(LOG_TYPE, type);
        values.put(LOG_TEXT, text);
        return db.insert(TABLE_NAME, null, values);
    }


    public List<LogHistory> getAllLog() {
        List<LogHistory> logList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // CURRENT_TIMESTAMP has one-second resolution, so rows inserted within the same second
        // have no guaranteed order among themselves.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME + " ORDER BY Timestamp DESC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    LogHistory entry = new LogHistory();
                    // The id is read as text and parsed; if any read in the loop throws, the catch
                    // ends the loop and the rows collected so far are still returned.
                    entry.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID))));
                    entry.setType(cursor.getInt(cursor.getColumnIndex(LOG_TYPE)));
                    entry.setTime(cursor.getString(cursor.getColumnIndex(LOG_TIME)));
                    entry.setText(cursor.getString(cursor.getColumnIndex(LOG_TEXT)));
                    logList.add(entry);
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        System.out.println("Call LOg " + logList.size());
        return logList;
    }

    public void delete() {

    }


    // Removes log entries older than three days
    public void flush() {
        SQLiteDatabase db = getWritableDatabase();
        // date() gives midnight UTC three days back, and the comparison is on text. For example,
        // if today is the 10th, a row stamped on the 6th at 23:59:59 is deleted, while one stamped
        // on the 7th at 00:00:00 sorts after the bare date and is kept.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE Timestamp < date('now', 'start of day','-3 days') ");

        System.out.println("Method is called ");
    }


    public void addLog(int type, String text) {
        // The pattern has no year and ends with a space, and the month abbreviation follows the
        // default locale. For example, 5 March at 14:07 becomes "05-Mar 14:07 ".
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm ");
        String date = dateFormat.format(new Date(System.currentTimeMillis())); // Find today's date

        insertLog(date, type, text);
    }

}
