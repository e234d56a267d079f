/*
 * Stores fourteen integer values in one SQLite table, one row per content_id, and treats them as
 * pairs: each odd id holds a service's "last updated" hash and the even id after it holds that
 * service's "last viewed" hash. onCreate seeds every row with 0. The set* methods overwrite an
 * updated row, and the clear* methods copy an updated value into its viewed row, so a pair reads
 * equal until the next set*. Each accessor opens the database through the overridden
 * getReadableDatabase or getWritableDatabase and finds its row by a content_id written into its
 * SQL.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentStatsDatabase extends SQLiteOpenHelper  {

    /**
     * Raising this makes onUpgrade drop and re-seed the table, which resets every stored hash to
     * 0.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "lifetoday_content_stats.db";
    /**
     * Absolute path of the database file, kept so the fallback in both get*Database overrides can
     * open the file directly.
     */
    private String mDatabasePath = null;

    /**
     * Nothing makes content_id unique, so a second insertItem with the same id adds a duplicate
     * row. The getters then read whichever row the cursor returns first, and the setters update
     * all matching rows.
     */
    private static final String CONTENT_STATS_TABLE =
            "create table if not exists content_stats ( "
                    + "_id integer primary key autoincrement, "
                    + " content_id integer, "
                    + " content_hash integer"
                    + ")";

    /**
     * Row keys for content_id. The SQL strings below repeat these numbers as literals, so a
     * constant and its literal must change together. CS_ROWID is 0 and gets no row.
     */
    public static int CS_ROWID = 0;
    public static int CS_FACEBOOK_LAST_UPDATED = 1;
    public static int CS_FACEBOOK_LAST_VIEWED = 2;
    public static int CS_TWITTER_LAST_UPDATED = 3;
    public static int CS_TWITTER_LAST_VIEWED = 4;
    public static int CS_GMAIL_LAST_UPDATED = 5;
    public static int CS_GMAIL_LAST_VIEWED = 6;
    public static int CS_NEWS_LAST_UPDATED = 7;
    public static int CS_NEWS_LAST_VIEWED = 8;
    public static int CS_BDAYS_LAST_UPDATED = 9;
    public static int CS_BDAYS_LAST_VIEWED = 10;
    public static int CS_EVENTS_LAST_UPDATED = 11;
    public static int CS_EVENTS_LAST_VIEWED = 12;
    public static int CS_LINKEDIN_LAST_UPDATED = 13;
    public static int CS_LINKEDIN_LAST_VIEWED = 14;


    public ContentStatsDatabase(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Runs when the helper creates the file. The seeded rows must exist because update() only
     * changes existing rows; without them set* and clear* would change nothing and every getter
     * would return its default of 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CONTENT_STATS_TABLE);

        insertItem(db,CS_FACEBOOK_LAST_UPDATED,0);
        insertItem(db,CS_FACEBOOK_LAST_VIEWED,0);
        insertItem(db,CS_TWITTER_LAST_UPDATED,0);
        insertItem(db,CS_TWITTER_LAST_VIEWED,0);
        insertItem(db,CS_GMAIL_LAST_UPDATED,0);
        insertItem(db,CS_GMAIL_LAST_VIEWED,0);
        insertItem(db,CS_NEWS_LAST_UPDATED,0);
        insertItem(db,CS_NEWS_LAST_VIEWED,0);
        insertItem(db,CS_BDAYS_LAST_UPDATED,0);
        insertItem(db,CS_BDAYS_LAST_VIEWED,0);
        insertItem(db,CS_EVENTS_LAST_UPDATED,0);
        insertItem(db,CS_EVENTS_LAST_VIEWED,0);
        insertItem(db,CS_LINKEDIN_LAST_UPDATED,0);
        insertItem(db,CS_LINKEDIN_LAST_VIEWED,0);

    }

    /**
     * Drops and rebuilds the seeded table on any version change; oldVersion and newVersion are not
     * consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        db.execSQL("DROP TABLE content_stats");
        onCreate(db);

    }

    /**
     * If the helper's normal open throws SQLiteException, this opens the file at mDatabasePath
     * directly in read-write mode. That path runs no onCreate or onUpgrade, and without the create
     * flag it throws again if the file does not exist.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (SQLiteException e) {
            db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    /**
     * Uses the same fallback as getReadableDatabase; both overrides are synchronized on this
     * helper.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (SQLiteException e) {
            db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    /**
     * Takes the database as a parameter so onCreate can use it on the database still being
     * created, where opening again through the helper would throw. The row id returned by insert
     * (-1 on failure) is dropped.
     */
    public void insertItem(SQLiteDatabase db,int content_id,int content_hash) {

        ContentValues cv = new ContentValues();

        cv.put("content_id",content_id);

        cv.put("content_hash",content_hash);

        db.insert("content_stats",null,cv);
    }

    /**
     * Returns content_hash of row 1, or 0 when no row matches. Index 1 is content_hash because _id
     * is selected first. The cursor is closed, but the database stays open and is kept by the
     * helper.
     */
    public int getFacebookLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=1", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    /**
     * Reads row 2, which holds the value clearFacebookLastViewed last copied from row 1, or 0
     * before any copy.
     */
    public int getFacebookLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=2", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    /**
     * Writes row 1 only. Row 2 keeps its old value, so the pair differs until
     * clearFacebookLastViewed runs.
     */
    public void setFacebookLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=1",null);

    }

    /**
     * Copies row 1 into row 2: with row 1 at 42 and row 2 at 17, both read 42 afterwards. The read
     * and the update are two separate statements, not one transaction.
     */
    public void clearFacebookLastViewed() {

        int currentVal = getFacebookLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=2",null);

    }

    /**
     * Twitter pair: setTwitterLastUpdated writes row 3, and clearTwitterLastViewed copies it into
     * row 4.
     */
    public int getTwitterLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=3", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getTwitterLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=4", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setTwitterLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=3",null);

    }

    public void clearTwitterLastViewed() {

        int currentVal = getTwitterLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=4",null);

    }

    /**
     * Gmail pair: rows 5 and 6, same roles as rows 1 and 2.
     */
    public int getGmailLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=5", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getGmailLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=6", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setGmailLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=5",null);

    }

    public void clearGmailLastViewed() {

        int currentVal = getGmailLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=6",null);

    }

    /**
     * News pair: rows 7 and 8.
     */
    public int getNewsLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=7", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getNewsLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=8", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setNewsLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=7",null);

    }

    public void clearNewsLastViewed() {

        int currentVal = getNewsLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=8",null);

    }

    /**
     * Birthday pair: rows 9 and 10.
     */
    public int getBdayLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=9", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getBdayLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=10", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setBdayLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=9",null);

    }

    public void clearBdayLastViewed() {

        int currentVal = getBdayLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=10",null);

    }

    /**
     * Events pair: rows 11 and 12.
     */
    public int getEventsLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=11", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getEventsLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=12", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setEventsLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=11",null);

    }

    public void clearEventsLastViewed() {

        int currentVal = getEventsLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=12",null);

    }

    /**
     * LinkedIn pair: rows 13 and 14, the highest content_id that onCreate seeds.
     */
    public int getLinkedInLastUpdated() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=13", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public int getLinkedInLastViewed() {

        SQLiteDatabase db = getReadableDatabase();

        int val = 0;
        Cursor c = db.rawQuery("SELECT _id, content_hash from content_stats where content_id=14", new String[]{});

        if (c.moveToFirst()) {
            val = c.getInt(1);
        }

        c.close();

        return val;
    }

    public void setLinkedInLastUpdated(int hash) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", hash);
        db.update("content_stats",cv,"content_id=13",null);

    }

    /**
     * Reads row 13 and then writes that value into row 14.
     */
    public void clearLinkedInLastViewed() {

        int currentVal = getLinkedInLastUpdated();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("content_hash", currentVal);
        db.update("content_stats",cv,"content_id=14",null);

    }



}
