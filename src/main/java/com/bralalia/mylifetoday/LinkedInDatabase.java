/*
 * SQLite helper for the single linkedin_feeds table that the data service clears and refills.
 * getFeeds returns every row with no ORDER BY, with columns in the order the *_COLUMN indexes
 * expect. clearFeeds and insertFeed write through the overridden getWritableDatabase.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class LinkedInDatabase extends SQLiteOpenHelper {

	/**
	 * Cursor indexes matching the column order of the SELECT in getFeeds; reordering that query
	 * means renumbering these.
	 */
	static public int ROWID_COLUMN = 0;
    static public int FEEDID_COLUMN = 1;
	static public int SCREEN_NAME_COLUMN = 2;
	static public int SCREEN_IMAGE_URL_COLUMN = 3;
	static public int FEED_TEXT_COLUMN = 4;
	static public int FEED_DATE_COLUMN = 5;
	static public int FEED_URL_COLUMN = 6;
	static public int FEED_IS_LIKABLE = 7;
	static public int FEED_IS_COMMENTABLE = 8;
	static public int FEED_NUM_LIKES = 9;
    static public int FEED_NUM_COMMENTS = 10;

	private static final String DATABASE_NAME = "lifetoday_linkedin.db";
	private String mDatabasePath = null;
	private static final int DATABASE_VERSION = 1;

	/**
	 * Because of "if not exists", running onCreate against a file that already has the table does
	 * not fail.
	 */
	private static final String LINKEDIN_TABLE = "create table if not exists linkedin_feeds ("
			+ " _id integer primary key autoincrement, "
            + " feed_id text, "
			+ " screen_name text, "
			+ " screen_image_url text, "
			+ " feed_text text, "
			+ " feed_date text, "
			+ " feed_url text, "
			+ " feed_is_likable boolean, "
			+ " feed_is_commentable boolean, "
			+ " feed_num_likes integer, "
			+ " feed_num_comments integer)";


	public LinkedInDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The path is kept so the overridden getters can open the file directly when the helper
		// fails.
		mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LINKEDIN_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * If the helper cannot open the database, this falls back to opening the stored path
	 * read-write, which throws in turn if the file still cannot be opened.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db;
		try {
			db = super.getReadableDatabase();
		} catch (SQLiteException e) {
			db = SQLiteDatabase.openDatabase(mDatabasePath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		try {
			db = super.getWritableDatabase();
		} catch (SQLiteException e) {
			db = SQLiteDatabase.openDatabase(mDatabasePath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}
		return db;
	}

	/**
	 * The caller owns the returned cursor and has to close it; the database is left open.
	 */
	public Cursor getFeeds() {
		SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _id, feed_id, screen_name, screen_image_url, feed_text, feed_date, feed_url, feed_is_likable, feed_is_commentable, feed_num_likes, feed_num_comments from linkedin_feeds", new String[] {});
		return c;
	}
    
    public void clearFeeds() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from linkedin_feeds");
    }
    
    /**
     * Appends one row without checking feed_id, so the same update inserted twice gives two rows;
     * the service avoids this by clearing the table before each fetch.
     */
    public void insertFeed(String feed_id,
                            String screen_name,
                            String screen_image_url, 
                            String feed_text,
                            String feed_date,
                            String feed_url,
                            boolean is_likable,
                            boolean is_commentable,
                            int num_likes,
                            int num_comments) {
        ContentValues cv = new ContentValues();
        cv.put("feed_id", feed_id);
        cv.put("screen_name", screen_name);
        cv.put("screen_image_url", screen_image_url);
        cv.put("feed_text", feed_text);
        cv.put("feed_date", feed_date);
        cv.put("feed_url", feed_url);
        // ContentValues keeps these as Booleans, which SQLite stores as 1 or 0.
        cv.put("feed_is_likable", is_likable);
        cv.put("feed_is_commentable", is_commentable);
        cv.put("feed_num_likes", num_likes);
        cv.put("feed_num_comments", num_comments);
        getWritableDatabase().insert("linkedin_feeds", null, cv);
	}
}
