/*
 * Stores downloaded news items in a SQLite table, one row per item with source, title,
 * description, date, article URL and media URL. The news service clears the table and then inserts
 * each parsed item, and getNews returns every row for display. Both database getters fall back to
 * opening the file directly at its stored path when the helper's normal open throws, so callers
 * get a read-write handle either way.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsFeedDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "lifetoday_news.db";
	/**
	 * The full file path is taken in the constructor so that the fallback open reaches the same
	 * file the helper manages.
	 */
	private String mDatabasePath = null;
	private static final int DATABASE_VERSION = 1;
	
	private static final String NEWS_TABLE = "create table if not exists news ( _id integer primary key autoincrement, " +
			" news_source text, " + " news_title text, " + " news_description text, " +
			" news_date text, " + " news_url text, " + " news_media_url text)";
	
	/**
	 * These are indexes into cursors from getNews, matching the order of its SELECT list.
	 */
	public static int NEWS_ROWID_COLUMN = 0;
	public static int NEWS_SOURCE_COLUMN = 1;
	public static int NEWS_TITLE_COLUMN = 2;
	public static int NEWS_DESCRIPTION_COLUMN = 3;
	public static int NEWS_DATE_COLUMN = 4;
	public static int NEWS_URL_COLUMN = 5;
	public static int NEWS_MEDIA_URL_COLUMN = 6;

	public NewsFeedDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NEWS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db;
		try {
			db = super.getReadableDatabase();
		} catch(SQLiteException e) {
			// This fallback opens the existing file read-write without the create flag, so
			// onCreate does not run and the file and its news table must already exist. Otherwise
			// openDatabase throws.
			db = SQLiteDatabase.openDatabase(	mDatabasePath, 
												null, 
												SQLiteDatabase.OPEN_READWRITE );
		}
		return db;
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		try {
			db = super.getWritableDatabase();
		} catch(SQLiteException e) {
			// This has the same fallback as getReadableDatabase and returns a read-write handle
			// either way.
			db = SQLiteDatabase.openDatabase(	mDatabasePath, 
												null, 
												SQLiteDatabase.OPEN_READWRITE );
		}
		return db;
	}

	public Cursor getNews() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _id, news_source, news_title, news_description, news_date, news_url, news_media_url from news", new String[]{});
		return c;
	}
	
	public void clearNews() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row, but leaves the table and its autoincrement counter in place.
		db.execSQL("delete from news");
	}
	
	public void insertNews(String news_source, String news_title, String news_description, String news_date, String news_url, String news_media_url) {
		ContentValues cv = new ContentValues();
		cv.put("news_source", news_source);
		cv.put("news_title", news_title);
		// The news service always passes an empty description here.
		cv.put("news_description", news_description);
		cv.put("news_date", news_date);
		cv.put("news_url", news_url);
		cv.put("news_media_url", news_media_url);
		
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("news", null, cv);
	}
	
}
