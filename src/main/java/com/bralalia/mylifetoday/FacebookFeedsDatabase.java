/*
 * Stores downloaded Facebook feed entries in one SQLite table and returns them as a cursor. The
 * helper creates the table the first time the database is opened. Callers fill the table with
 * insertFeed, empty it with clearFeeds, rename senders with updateFeed and read every row with
 * getFeeds. Both database getters fall back to opening the file directly when the helper's own
 * open throws, which is why the constructor records the file path.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class FacebookFeedsDatabase extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "lifetoday_facebook_feeds.db";
	/**
	 * Absolute path of the database file, set in the constructor and read only by the fallback
	 * opens in the two getters.
	 */
	private String mDatabasePath = null;
	
	private static final String FACEBOOK_FEEDS_TABLE = "create table if not exists facebook_feeds "
		+ "( "
		+ "_id integer primary key autoincrement,"
		+ "  feed_id text,"
		+ "  from_id text,"
		+ "  from_name text,"
		+ "  feed_type text,"
		+ "  feed_message text,"
		+ "  feed_story text,"
		+ "  feed_caption text,"
		+ "  feed_description text,"
		+ "  feed_picture text,"
		+ "  feed_source text,"
		+ "  feed_link text,"
		+ "  feed_created_time text,"
		+ "  feed_like_count integer,"
	    + "  feed_comment_count integer"
	 + ")";
	
	/**
	 * Cursor column indexes for rows from getFeeds, following the order of that SELECT list from
	 * _id at 0 to feed_comment_count at 14. Adding or reordering a selected column means
	 * renumbering these.
	 */
	public static int FB_FEED_ROWID_COLUMN = 0;
	public static int FB_FEED_ID_COLUMN = 1;
	public static int FB_FROM_ID_COLUMN = 2;
	public static int FB_FROM_NAME_COLUMN = 3;
	public static int FB_FEED_TYPE_COLUMN = 4;
	public static int FB_FEED_MESSAGE_COLUMN = 5;
	public static int FB_FEED_STORY_COLUMN = 6;
	public static int FB_FEED_CAPTION_COLUMN = 7;
	public static int FB_FEED_DESCRIPTION_COLUMN = 8;
	public static int FB_FEED_PICTURE_COLUMN = 9;
	public static int FB_FEED_SOURCE_COLUMN = 10;
	public static int FB_FEED_LINK_COLUMN = 11;
	public static int FB_FEED_CREATED_TIME_COLUMN = 12;
	public static int FB_FEED_LIKE_COUNT_COLUMN = 13;
	public static int FB_FEED_COMMENT_COUNT_COLUMN = 14;
	
	public FacebookFeedsDatabase(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(FACEBOOK_FEEDS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() 
	{
		SQLiteDatabase db = null;
		
		try 
		{
			db = super.getReadableDatabase();
		} 
		catch (SQLiteException e) 
		{	
			// Reached when the helper's open throws SQLiteException. The file at mDatabasePath is
			// then opened read-write without the helper, so onCreate does not run and the table is
			// there only if an earlier open created it.
			db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return db;
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() 
	{
		SQLiteDatabase db = null;
		
		try 
		{
			db = super.getWritableDatabase();
		} 
		catch (SQLiteException e) 
		{	
			// Same fallback as in getReadableDatabase, opening the recorded path directly.
			db = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		return db;
	}

	public Cursor getFeeds() 
	{
		SQLiteDatabase db = getReadableDatabase();
    	// The query has no ORDER BY, so SQLite picks the row order; the caller owns the returned
    	// cursor and must close it.
    	Cursor c = db.rawQuery("SELECT _id, feed_id, from_id, from_name, feed_type, feed_message, feed_story," +
    						" feed_caption, feed_description, feed_picture, feed_source, feed_link," +
    						" feed_created_time, feed_like_count, feed_comment_count" +
    						" from facebook_feeds", new String[] {});
    	return c;
	}

	public void clearFeeds() 
	{
		// Removes every row; because _id is AUTOINCREMENT, SQLite keeps its sequence value, so
		// later rows get ids above the deleted ones.
		getWritableDatabase().execSQL("delete from facebook_feeds");		
	}

	public void insertFeed(FacebookFeedItem item) 
	{
		ContentValues cv = new ContentValues();
		cv.put("feed_id", item.feed_id);
		cv.put("from_id", item.from_id);
		cv.put("from_name", item.from_name);
		cv.put("feed_type", item.feed_type);
		cv.put("feed_message", item.feed_message);
		cv.put("feed_story", item.feed_story);
		cv.put("feed_caption", item.feed_caption);
		cv.put("feed_description", item.feed_description);
		cv.put("feed_picture", item.feed_picture);
		cv.put("feed_source", item.feed_source);
		cv.put("feed_link", item.feed_link);
		cv.put("feed_created_time", item.feed_created_time);
		cv.put("feed_like_count", item.feed_like_count);
		cv.put("feed_comment_count", item.feed_comment_count);
		
		// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be stored, and
		// that value does not reach the caller.
		getWritableDatabase().insert("facebook_feeds", null, cv);
	}

	public void updateFeed(String uid, String name) 
	{
		// a null id matches no row
		if (uid == null)
		{
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("from_name", name);
		// Sets from_name on every row whose from_id equals uid, so all entries from one sender are
		// renamed together; zero matching rows is not an error.
		getWritableDatabase().update("facebook_feeds", cv, "from_id=?", new String[] { uid });	
	}
}
