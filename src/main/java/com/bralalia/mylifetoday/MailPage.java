/*
 * Lists the stored mails and keeps the list current. The constructor registers a receiver for
 * gmail_updated and opens the mail cursor, and each broadcast requeries that cursor so the adapter
 * redraws. author_name, title and issued_time go to three text views, and the time is reworded by
 * DateHelpers. cleanup() must be called once to unregister the receiver and close the cursor.
 */
package com.bralalia.mylifetoday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The unread mails kept in GMailDatabase. The owner must call cleanup() when the page goes away.
 */
public class MailPage extends RelativeLayout {

	private Context mContext = null;
	private Cursor mMailCursor = null;
	private MailUpdateReceiver mReceiver = null;

	public MailPage(Context context) {
		super(context);
		mContext = context;

		IntentFilter filter = new IntentFilter("com.bralalia.mylifetoday.gmail_updated");
		mReceiver = new MailUpdateReceiver();
		mContext.registerReceiver(mReceiver, filter);

		mMailCursor = DBProvider.instance(mContext).getMailDatabase().getMails();
		View view = LayoutInflater.from(context).inflate(R.layout.mail_page, null);
		addView(view);
		ListView mailList = (ListView) findViewById(R.id.mailList);
		mailList.setEmptyView(findViewById(R.id.mailListEmpty));

		// The arrays pair up by index: author_name goes to mailAuthor, title to mailTitle and
		// issued_time to mailDate.
		String[] from = new String[] { "author_name", "title", "issued_time" };
		int[] to = new int[] { R.id.mailAuthor, R.id.mailTitle, R.id.mailDate };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.mail_list_item, mMailCursor, from, to);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Returning false leaves every other column to the adapter's plain text binding;
				// only GMailDatabase.GMAIL_ISSUED_TIME is reworded, so that index must match
				// issued_time's position in the cursor.
				if (column != GMailDatabase.GMAIL_ISSUED_TIME) {
					return false;
				}
				((TextView) view).setText(DateHelpers.mailFriendlyDate(cursor.getString(column)));
				return true;
			}
		});
		mailList.setAdapter(adapter);
	}

	public void cleanup() {
		mContext.unregisterReceiver(mReceiver);
		mMailCursor.close();
	}

	private class MailUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.gmail_updated")) {
				// The same cursor is refreshed in place, so the adapter needs no new one.
				mMailCursor.requery();
			}
		}
	}
}
