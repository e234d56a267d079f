/*
 * SQLiteOpenHelper for one gmails table in lifetoday_gmail.db, which is created on first open.
 * GMailDataService clears and refills the table, and readers get a cursor over every row through
 * getMails. Both database getters fall back to opening the file read-write themselves when the
 * helper's own open throws SQLiteException.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class GMailDatabase extends SQLiteOpenHelper {
    
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "lifetoday_gmail.db";
    private String mDatabasePath = null;
    
    /**
     * "if not exists" lets onCreate run against a file that already has the table. _id is the
     * column name that Android cursor adapters look for.
     */
    private static final String GMAILS_TABLE = "create table if not exists gmails " +
                                               "( _id integer primary key autoincrement, " +
                                               " title text, " +
                                               " summary text, " +
                                               " link text, " +
                                               " author_name text, " +
                                               " author_email text, " +
                                               " issued_time text, " +
                                               " message_id text)";

    /**
     * These indexes follow the column order of the SELECT in getMails, so changing that query's
     * column list means updating them.
     */
    public static int GMAIL_ROWID_COLUMN = 0;
    public static int GMAIL_TITLE_COLUMN = 1; 
    public static int GMAIL_SUMMARY_COLUMN = 2;
    public static int GMAIL_LINK_COLUMN = 3;
    public static int GMAIL_AUTHOR_NAME = 4;
    public static int GMAIL_AUTHOR_EMAIL = 5;
    public static int GMAIL_ISSUED_TIME = 6;
    public static int GMAIL_MESSAGE_ID = 7;

    public GMailDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The absolute path is resolved once, so the fallback in the getters can open the file
        // without going through the helper.
        mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
    }
    
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(GMAILS_TABLE);
    }
    
    /**
     * Only version 1 exists. Raising DATABASE_VERSION would run this empty method and leave the
     * existing table unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * When the helper's open throws SQLiteException, the file at mDatabasePath is opened directly,
     * and read-write even for reads.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getReadableDatabase();
        } catch ( SQLiteException e ) {
            db = SQLiteDatabase.openDatabase(mDatabasePath, null,
                                             SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }
    
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
        } catch ( SQLiteException e ) {
            db = SQLiteDatabase.openDatabase(mDatabasePath, null,
                                             SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }
    
    /**
     * The caller owns the returned cursor and must close it. With no ORDER BY, row order is
     * whatever SQLite returns.
     */
    public Cursor getMails() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id, title, summary, link, " +
                               "author_name, author_email, issued_time, " +
                               "message_id from gmails", new String[]{});
        return c;
    }
    
    public void clearMails() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row without resetting the autoincrement counter, so new _id values keep
        // rising across refreshes.
        db.execSQL("delete from gmails");
    }
    
    /**
     * All seven values are stored as text, and _id is assigned by SQLite.
     */
    public void insertMail(String title, String summary, String link, String author_name,
                           String author_email, String issued_time, String message_id) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("summary", summary);
        cv.put("link", link);
        cv.put("author_name", author_name);
        cv.put("author_email", author_email);
        cv.put("issued_time", issued_time);
        cv.put("message_id", message_id);
        
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("gmails", null, cv);
    }
}
