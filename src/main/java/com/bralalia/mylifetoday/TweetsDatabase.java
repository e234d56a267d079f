/*
 * Stores tweets in a single SQLite table through SQLiteOpenHelper, with insert, full-table read,
 * clear and per-tweet status updates. The column constants are the cursor indexes for getTweets,
 * which selects the columns in table order, so the SELECT and the constants must change together.
 * When the helper cannot open the database, both getters instead open the file directly by its
 * path in read-write mode.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class TweetsDatabase extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "lifetoday_tweets.db";
	/**
	 * The full file path, resolved once in the constructor and used only by the open fallbacks.
	 */
	private String mDatabasePath = null;
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The autoincrement _id gives each row a unique key; tweet_id is not unique, so inserting the
	 * same tweet twice stores two rows.
	 */
	private static final String TWEETS_TABLE = "create table if not exists tweets ( " + 
	        "_id integer primary key autoincrement, " +
	        " tweet_id text, " +
	        " screen_name text, " +
	        " screen_image_url text, " +
	        " tweet_text text, " +
	        " tweet_date text, " + 
	        " tweet_url text, " +
	        " retweet_status integer, " +
	        " fav_status integer)";
	
	
	public TweetsDatabase(Context context) {
		super(context, DATABASE_NAME , null, DATABASE_VERSION);
		mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
	}
//=============================================	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, at version 1.
		db.execSQL(TWEETS_TABLE);
	}
//=============================================	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
//=============================================	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase();
		} catch (SQLiteException ex) {
			// If the helper fails to open the database, it is opened directly by its path in
			// read-write mode, even for a read request.
			db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return db;
	}
//=============================================	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (SQLiteException ex) {
			// Same direct-open fallback as the read path.
			db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return db;
	}
//=============================================	
	public Cursor getTweets() {
		Cursor c = null;
		// With no ORDER BY, rows come back in whatever order SQLite returns them; the caller owns
		// the returned cursor and must close it.
		c = getReadableDatabase().rawQuery("SELECT _id, tweet_id, screen_name, screen_image_url, tweet_text, tweet_date, tweet_url, retweet_status, fav_status from tweets",
				new String[] {} );
		return c;
	}
//=============================================
	public void clearTweets() {
		getWritableDatabase().execSQL("delete from tweets");
	}
//=============================================
	static public int TWEET_ROWID_COLUMN = 0;
	/**
	 * Each index is the one before plus one, matching the SELECT order in getTweets: _id is 0 and
	 * fav_status is 8.
	 */
	static public int TWEET_ID_COLUMN = TWEET_ROWID_COLUMN + 1;
	static public int TWEET_SCREEN_NAME_COLUMN = TWEET_ID_COLUMN + 1;
	static public int TWEET_SCREEN_IMAGE_URL_COLUMN = TWEET_SCREEN_NAME_COLUMN + 1;
	static public int TWEET_TEXT_COLUMN = TWEET_SCREEN_IMAGE_URL_COLUMN + 1;
	static public int TWEET_DATE_COLUMN = TWEET_TEXT_COLUMN + 1;
	static public int TWEET_URL_COLUMN = TWEET_DATE_COLUMN + 1;
	static public int TWEET_RETWEETED_COLUMN = TWEET_URL_COLUMN + 1;
	static public int TWEET_FAVS_COLUMN = TWEET_RETWEETED_COLUMN + 1;
//=============================================
	public void insertTweet(String tweetid,
							String screenname,
							String screenimageurl,
							String tweettext,
							String tweetdate,
							String tweeturl,
							boolean retweetstatus,
							boolean favstatus) {
		ContentValues cv = new ContentValues();
		cv.put("tweet_id", tweetid);
		cv.put("screen_name", screenname);
		cv.put("screen_image_url", screenimageurl);
		cv.put("tweet_text", tweettext);
		cv.put("tweet_date", tweetdate);
		cv.put("tweet_url", tweeturl);
		// ContentValues stores the booleans in the integer columns as 1 or 0.
		cv.put("retweet_status", retweetstatus);
		cv.put("fav_status", favstatus);
		getWritableDatabase().insert("tweets", null, cv);
	}
//=============================================	
	public void updateRetweetStatus(String tweetid, boolean retweetstatus) {
		ContentValues cv = new ContentValues();
		cv.put("retweet_status", retweetstatus);
		// Updates every row with this tweet_id, so duplicate rows change together; an unknown id
		// changes nothing.
		getWritableDatabase().update("tweets", cv, "tweet_id=?", new String[] { String.valueOf(tweetid) });
	}
//=============================================	
	public void updateFavoriteStatus(String tweetid, boolean favstatus) {
		ContentValues cv = new ContentValues();
		cv.put("fav_status", favstatus);
		getWritableDatabase().update("tweets", cv, "tweet_id=?", new String[] { String.valueOf(tweetid) });
	}
//=============================================	
}
