/*
 * Shows every content source from ContentConfigDatabase as a name with a checkbox. Toggling a
 * checkbox enables or disables that source in the database and then requeries the cursor. The
 * cursor and the helper stay open for the activity's lifetime and are closed in onDestroy.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class ContentConfigPreferencesActivity extends Activity {
	
	private ContentConfigDatabase mDbHelper = null;
	private SimpleCursorAdapter mListAdapter = null;
	private Cursor mContentCursor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title needs requestWindowFeature before setContentView, and setFeatureInt after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.content_config_preferences);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);

		mDbHelper = new ContentConfigDatabase(getBaseContext());
		mContentCursor = mDbHelper.getContentItems();

		final ListView contentList = (ListView) findViewById(R.id.contentList);

		// Maps content_name to the title view and content_status to the checkbox, in that order.
		String[] column_names = {"content_name", "content_status"};
		mListAdapter =
			new SimpleCursorAdapter(this, R.layout.content_config_preferences_item, mContentCursor,
					column_names,
					new int[] { R.id.contentTitle, R.id.contentEnabled } );

		mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, final Cursor cursor, int column) {
					boolean handled = true;

					// The adapter passes the cursor column index, and 3 is content_status in
					// getContentItems' SELECT. Returning false for any other column lets the
					// adapter bind it as plain text.
					if (column == ContentConfigDatabase.CONTENT_ENABLED_COLUMN) {
						final CheckBox cb = (CheckBox) view;
						// The old listener is cleared before setChecked, so binding a recycled
						// checkbox does not fire a listener from an earlier row and write to the
						// database.
						cb.setOnCheckedChangeListener(null);
						cb.setChecked(cursor.getInt(ContentConfigDatabase.CONTENT_ENABLED_COLUMN) > 0);

						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean
										isChecked) {

									// The row position is taken from the checkbox view and then
									// used to move the shared cursor to that row to read its
									// content_id.
									int id = contentList.getPositionForView(buttonView);

									mContentCursor.moveToPosition(id);
									int content_id = mContentCursor.getInt(ContentConfigDatabase.CONTENT_ID_COLUMN);
									if(isChecked) {
										mDbHelper.enableContentItem(content_id);
									} else {
										mDbHelper.disableContentItem(content_id);
									}
									// Reloads the cursor so that later bindings show the updated
									// flag.
									mContentCursor.requery();
								}
							});
					} else {
						handled = false;
					}
					return handled;
				}
			});

		contentList.setAdapter(mListAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContentCursor.close();
		mDbHelper.close();
	}
}
