/*
 * A screen that lists the configured feeds from the config database, each with a checkbox that
 * writes its enabled flag straight back to the table. A long press opens a context menu whose
 * delete item removes the row picked when that menu was built. The options menu opens a dialog
 * that inserts a new feed. After each write the shared feed cursor is requeried so the list
 * redraws with current rows. Leaving by the back button broadcasts a config-updated intent.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

public class NewsFeedPreferencesActivity extends Activity {

	private NewsFeedConfigDatabase mDbHelper = null;
	private SimpleCursorAdapter mListAdapter = null;
	private Cursor mFeedCursor = null;
	private final int MENU_DELETE_CMD= 1000;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, because the menu item itself
	 * carries no row. It holds -1 until a menu has been opened.
	 */
	private int mContextMenuRowId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.news_feed_preferences);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);

		mDbHelper = new NewsFeedConfigDatabase(this.getBaseContext());
		mFeedCursor = mDbHelper.getFeeds();
		
		final ListView feedUrlList = (ListView) this.findViewById(R.id.feedUrlList);
		
		// Each from column pairs with the view id at the same position. The adapter also needs the
		// _id column, which getFeeds selects.
		String[] from = new String[] {"feedtitle", "feedurl", "feedenabled"};
	    int[] to = new int[] { R.id.newsFeedUrlTitle, R.id.newsFeedUrl, R.id.newsFeedEnabled };

		mListAdapter = new SimpleCursorAdapter(this, R.layout.news_feed_preferences_item, mFeedCursor, from, to);
		mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(final View view, final Cursor cursor, int columnIndex) {
				boolean isHandled = false;
				
				// Only the enabled column gets custom binding. Returning false for title and URL
				// lets the adapter put their text in the TextViews itself.
				if (columnIndex == NewsFeedConfigDatabase.FEED_ENABLED_COLUMN) {
					final CheckBox cb = (CheckBox)view;
					
					// Important to reset the listener to null. Otherwise (because Checkbox is
					// recycled by ListView) will fire the OnCheckedChangeListener whenever
					// we call setChecked method from API call with parameter that is
					// different from current value (for example, if adapter calls
					// setChecked(false) but it is currently true
					cb.setOnCheckedChangeListener(null);
					
					// Any stored value above zero counts as checked, which matches the 1 or 0
					// written for the flag.
					cb.setChecked(cursor.getInt(NewsFeedConfigDatabase.FEED_ENABLED_COLUMN) > 0);
					
					cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The row is found from the view's current list position, not from the
							// binder's cursor argument. Rows are recycled, and that cursor may
							// point at a different row by the time of the click.
							int id = feedUrlList.getPositionForView(buttonView);
							mFeedCursor.moveToPosition(id);
							int rowid = mFeedCursor.getInt(NewsFeedConfigDatabase.FEED_ROWID_COLUMN);
							mDbHelper.updateFeedStatus(rowid, isChecked);
							// Requery reloads the rows, so the list and later position lookups see
							// the new flag.
							mFeedCursor.requery();
						}
					});
					
					cb.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
						
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenuInfo menuInfo) {
							int id = feedUrlList.getPositionForView(v);
							mFeedCursor.moveToPosition(id);
							menu.setHeaderTitle(mFeedCursor.getString(NewsFeedConfigDatabase.FEED_TITLE_COLUMN));
							// Captured here because onContextItemSelected runs later and gets no
							// view or position.
							mContextMenuRowId = mFeedCursor.getInt(NewsFeedConfigDatabase.FEED_ROWID_COLUMN);
							menu.add(0,MENU_DELETE_CMD,0,R.string.delete);
						}
					});
					
					isHandled = true;
				}
				
				return isHandled;
			}
		});
		
		feedUrlList.setAdapter(mListAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the helper that owns its database.
		mFeedCursor.close();
		mDbHelper.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_feed_preferences_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch(item.getItemId()) {
			case R.id.add_custom_feed:
				NewsFeedPreferencesActivity.AddFeedDialog dialog = new AddFeedDialog(this);
				dialog.show();
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		
		switch(item.getItemId()) {
			case MENU_DELETE_CMD:
				mDbHelper.deleteFeed(mContextMenuRowId);
				// Reloads the cursor so the deleted row leaves the list and positions line up
				// again.
				mFeedCursor.requery();
				isHandled = true;
				break;
			default:
				isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}
	
	private class AddFeedDialog extends Dialog implements android.view.View.OnClickListener {
		public AddFeedDialog(Context context) {
			super(context);
			this.setContentView(R.layout.add_feed_dialog);
			this.setTitle(R.string.add_custom_feed);
			
			Button addBt = (Button)this.findViewById(R.id.btAdd);
			Button cancelBt = (Button)this.findViewById(R.id.btCancel);
			
			addBt.setOnClickListener(this);
			cancelBt.setOnClickListener(this);
			
			this.getWindow().setLayout(LayoutParams.FILL_PARENT,
										LayoutParams.WRAP_CONTENT);
			}

		public void onClick(View v) {
			if (v.getId() == R.id.btAdd) {
				TextView feedName = (TextView) this.findViewById(R.id.feedName);
				TextView feedUrl = (TextView) this.findViewById(R.id.feedUrl);
				
				// Name and URL go in exactly as typed, even if empty, and the new feed starts
				// enabled.
				mDbHelper.insertFeed(feedName.getText().toString(), feedUrl.getText().toString(), true);
				mFeedCursor.requery();
				this.dismiss();
			} else if (v.getId() == R.id.btCancel) {
				this.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Sent when the screen is left by back, so listeners can reload feeds after the edits. The
		// action string must match what receivers register for.
		Intent intent = new Intent("com.bralalia.mylifetoday.news_feed_config_updated");
		sendBroadcast(intent);
	}
}
