/*
 * Keeps the list of RSS feed sources in one SQLite table of title, URL and enabled flag, and seeds
 * three feeds when the database file is first created. Each method gets the writable database from
 * the helper and either runs one statement or returns a cursor that the caller must close.
 * getEnabledFeedUrls returns only the distinct URLs of enabled rows, for the news service to
 * download.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsFeedConfigDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "lifetoday_feeds_config.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String FEEDS_TABLE = "create table if not exists feed_urls ( _id integer primary key autoincrement, " +
												" feedtitle text, " + " feedurl text, " + " feedenabled bool)";
	
	/**
	 * These are indexes into cursors from getFeeds, in the order of its SELECT list: _id, title,
	 * URL, enabled.
	 */
	public static int FEED_ROWID_COLUMN = 0;
	public static int FEED_TITLE_COLUMN = 1;
	public static int FEED_URL_COLUMN = 2;
	public static int FEED_ENABLED_COLUMN = 3;
	
	public NewsFeedConfigDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FEEDS_TABLE);
		// Seeding writes through the db passed to onCreate, because the helper is still opening
		// the database and cannot hand out another one here. The news service swaps ned=xx for the
		// network country code.
		insertFeed(db, "Google Top Stories", "http://news.google.com/?ned=xx&output=rss", true);
		insertFeed(db, "CNN World", "http://rss.cnn.com/rss/edition_world.rss", false);
		insertFeed(db, "BBC World", "http://feeds.bbci.co.uk/news/rss.xml", false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	public Cursor getFeeds() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT _id, feedtitle, feedurl, feedenabled from feed_urls", new String[]{});
		return c;
	}
	
	public void insertFeed(String feedTitle, String feedUrl, boolean feedEnabled) {
		ContentValues cv = new ContentValues();
		cv.put("feedtitle", feedTitle);
		cv.put("feedurl", feedUrl);
		// SQLite has no boolean type, so the flag is stored as 1 or 0, and the feedenabled=1 test
		// in getEnabledFeedUrls depends on that.
		cv.put("feedenabled", feedEnabled);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("feed_urls", null, cv);
	}
	
	public void insertFeed(SQLiteDatabase db, String feedTitle, String feedUrl, boolean feedEnabled) {
		ContentValues cv = new ContentValues();
		cv.put("feedtitle", feedTitle);
		cv.put("feedurl", feedUrl);
		cv.put("feedenabled", feedEnabled);
		
		db.insert("feed_urls", null, cv);
	}
	
	public void clearFeeds() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from feed_urls");
	}

	public void updateFeedStatus(int rowId, boolean feedEnabled) {
		ContentValues cv = new ContentValues();
		cv.put("feedenabled", feedEnabled);
		SQLiteDatabase db = this.getWritableDatabase();
		// The row id is an int joined straight into the where clause, so only that one row
		// changes.
		db.update("feed_urls", cv, "_id=" + rowId, null);
	}
	
	public void deleteFeed(int rowId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("feed_urls", "_id=" + rowId, null);
	}

	public Cursor getEnabledFeedUrls() {
		SQLiteDatabase db = this.getWritableDatabase();
		// distinct collapses rows that share a URL, so a feed added twice is still downloaded
		// once.
		Cursor c = db.rawQuery("SELECT distinct(feedurl) from feed_urls where feedenabled=1", new String[]{});
		return c;
	}
}
