/*
 * Keeps one row per content source in a SQLite table, each with a numeric id, a display name and
 * an enabled flag. onCreate creates the table and seeds all seven sources as enabled. Callers read
 * every row through getContentItems, using the column-index constants, or test one source with
 * isContentEnabled. enableContentItem and disableContentItem update the flag and then broadcast
 * content_config_updated so listeners can reload. If the helper cannot open or upgrade the file,
 * both getters fall back to opening it directly by path.
 */
package com.bralalia.mylifetoday;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/*
 *  Stores the Content Configuration in a database,
 *  one row per content item, i.e Facebook, Twitter etc.
 */
public class ContentConfigDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lifetoday_content_config.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * These indexes match the column order of the SELECT in getContentItems, so a change to one
     * needs the same change to the other.
     */
    public static int CONTENT_ROWID_COLUMN = 0;
    public static int CONTENT_ID_COLUMN = 1;
    public static int CONTENT_NAME_COLUMN = 2;
    public static int CONTENT_ENABLED_COLUMN = 3;

    /**
     * Stored in content_id and used in the WHERE clauses of the update and query methods.
     */
    public static int CONTENT_ID_TWITTER      = 100;
    public static int CONTENT_ID_FACEBOOK     = 200;
    public static int CONTENT_ID_NEWS         = 300;
    public static int CONTENT_ID_BIRTHDAYS    = 400;
    public static int CONTENT_ID_EVENTS       = 500;
    public static int CONTENT_ID_MAIL         = 600;
    public static int CONTENT_ID_LINKEDIN     = 700;
    
	public static String CONTENT_TWITTER   = "Twitter";
	public static String CONTENT_FACEBOOK  = "Facebook";
	public static String CONTENT_NEWS      = "News Feeds";
	public static String CONTENT_BIRTHDAYS = "Birthdays";
	public static String CONTENT_EVENTS    = "Events";
	public static String CONTENT_MAIL      = "Mail";
	public static String CONTENT_LINKEDIN  = "LinkedIn";
    
    /**
     * "if not exists" lets the statement run without error when the table already exists.
     */
    private static final String CONTENT_CONFIG_TABLE =
        "create table if not exists content ( _id integer primary key autoincrement, "
                    + " content_id integer, "
                    + " content_name text, "
                    + " content_status integer)";

    private Context mContext = null;

    public ContentConfigDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;   /* We need this to send a content update broadcast */
                                   /* TODO : Decople it from the Database, if possible */
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows receive autoincrement _id values in this insertion order.
        db.execSQL(CONTENT_CONFIG_TABLE);
        insertItem(db,   CONTENT_ID_FACEBOOK, CONTENT_FACEBOOK, 1);  /* Enable Facebook by default */
        insertItem(db,   CONTENT_ID_TWITTER, CONTENT_TWITTER, 1);  /* Enable Twitter by default */
        insertItem(db,   CONTENT_ID_MAIL, CONTENT_MAIL, 1);  /* Show Mail by default */
        insertItem(db,   CONTENT_ID_NEWS, CONTENT_NEWS, 1);
        insertItem(db,   CONTENT_ID_BIRTHDAYS, CONTENT_BIRTHDAYS, 1);
        insertItem(db,   CONTENT_ID_EVENTS, CONTENT_EVENTS, 1);
        insertItem(db,   CONTENT_ID_LINKEDIN, CONTENT_LINKEDIN, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and reseeds it, so every source the user had disabled becomes
        // enabled again.
        db.execSQL("DROP TABLE content");
        onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (SQLiteException ex) {
            // If the helper cannot open or upgrade, the file is opened by its path for read-write even
            // for reads. onCreate and onUpgrade are skipped.
            db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (SQLiteException ex) {
            // Write fallback, the same as the read fallback. Opening by path skips the helper's
            // onCreate and onUpgrade.
            db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    /* Database accessors */
    public Cursor getContentItems() {
        // The column order here fixes the CONTENT_*_COLUMN indexes.
        Cursor c = this.getReadableDatabase().rawQuery("SELECT _id, content_id, content_name, content_status from content", new String[]{ });
        return c;
    }

    /* 
     * Update database & Send a broadcast to interested parties 
    */
    public void enableContentItem(int content_id) {
    	
        ContentValues cv = new ContentValues();
        cv.put("content_status", 1);
        // Updates every row whose content_id matches. An unknown id changes no row, yet the
        // broadcast below is still sent.
        this.getWritableDatabase().update("content", cv, "content_id=" + content_id, null);
        
        /* Send a broadcast that Content has changed */
        Intent intent = new Intent("com.bralalia.mylifetoday.content_config_updated");
		mContext.sendBroadcast(intent);
		
    }

    public void disableContentItem(int content_id) {
    	
        ContentValues cv = new ContentValues();
        cv.put("content_status", 0);
        this.getWritableDatabase().update("content", cv, "content_id=" + content_id, null);
        
        /* Send a broadcast that Content has changed */
        Intent intent = new Intent("com.bralalia.mylifetoday.content_config_updated");
		mContext.sendBroadcast(intent);
    }

    /**
     * Does not check for duplicates, so a second call with the same content_id adds another row.
     */
    public void insertItem(SQLiteDatabase db, int content_id, String content_name, int content_status) {
        ContentValues cv = new ContentValues();
        cv.put("content_id", content_id);
        cv.put("content_name", content_name);
        cv.put("content_status", content_status);
        db.insert("content", null, cv);
    }

    /**
     * Returns true when at least one row with this id has status 1. For example, after
     * disableContentItem(200), a call with 200 returns false. An id not in the table also returns
     * false.
     */
    public boolean isContentEnabled(int content_id) {
    	boolean val = false;
        Cursor c = this.getReadableDatabase()
                    .rawQuery("SELECT content_id from content where content_status=1 and content_id = " + content_id , 
                        new String[]{ });
        if(c.moveToFirst()) {
            val = true;
        }
        c.close();
        return val;
    }
}
