/*
 * Keeps a local SQLite table of Facebook friends, each row holding a uid, name and birthday as
 * text, created on first open. Callers fill it with clearFriends followed by insertFriend calls
 * and read it back with getFriends, whose columns line up with the FRIEND_*_COLUMN indexes.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class FriendsDatabase extends SQLiteOpenHelper{
	
	/**
	 * Positions of the columns in the cursor returned by getFriends: _id, uid, friendname,
	 * friendbday.
	 */
	public static int FRIEND_ROWID_COLUMN = 0;
	public static int FRIEND_UID_COLUMN = 1;
	public static int FRIEND_NAME_COLUMN = 2;
	public static int FRIEND_BDAY_COLUMN = 3;
	
	
	private final static int DATABASE_VERSION = 1;
	private final static String DATABASE_NAME = "lifetoday_friends.db";
	private String mDatabasePath = null;
	private final static String FRIENDS_TABLE ="create table if not exists fbfriends ( "
			+ "_id integer primary key autoincrement, "
			+ " uid text, "
			+ " friendname text, "
			+ " friendbday text)";
	
	public FriendsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mDatabasePath = context.getDatabasePath(DATABASE_NAME).getPath();
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FRIENDS_TABLE);
	}

	/**
	 * The version is 1 and this method does nothing, so any schema change needs a new version
	 * number and code here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase(){
		SQLiteDatabase result = null;
		try{
			result = super.getReadableDatabase();
		} catch(SQLiteException e){
			// The fallback opens the database by its path in read-write mode, even for a
			// readable request.
			result = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return result;
	}
	@Override
	public synchronized SQLiteDatabase getWritableDatabase(){
		SQLiteDatabase result = null;
		try{
			result = super.getWritableDatabase();
		} catch(SQLiteException e){
			// If the helper cannot open the database, it is opened directly by its stored path.
			result = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return result;
	}
	
	public Cursor getFriends() {
		SQLiteDatabase db = getReadableDatabase();
		// Returns every row with no ordering clause; the caller owns the cursor and has to close
		// it.
		String querystring = "SELECT _id, uid, friendname, friendbday "
				+"from fbfriends";

		Cursor c = db.rawQuery(querystring, new String[] {});
		return c;
	}
	
	public void clearFriends(){

		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("delete from fbfriends");
		
	}

	/**
	 * Nothing makes uid unique, so inserting the same friend twice gives two rows; calling
	 * clearFriends first avoids that.
	 */
	public void insertFriend(String uid, String friendName, String friendBday) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("uid", uid);
		cv.put("friendname", friendName);
		cv.put("friendbday", friendBday);

		db.insert("fbfriends", null, cv);

	}

	
	
	
}
