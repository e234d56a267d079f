/*
 * Shows the stored LinkedIn updates in a list that refreshes itself. The constructor registers a
 * receiver for linkedin_feeds_updated and opens the feeds cursor, and each broadcast requeries
 * that cursor so the adapter redraws. Rows are built by hand in getView from cursor columns, with
 * profile pictures from the shared ImageLoader. cleanup() must be called exactly once, since it
 * unregisters the receiver and closes the cursor the list still reads.
 */
package com.bralalia.mylifetoday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The LinkedIn network updates kept in LinkedInDatabase. Its title shares an update when signed in
 * and otherwise starts the sign-in. The owner must call cleanup() when the page goes away.
 */
public class LinkedInPage extends RelativeLayout {

	private Context mContext = null;
	private Cursor mFeedsCursor = null;
	private LinkedInUpdateReceiver mReceiver = null;

	public LinkedInPage(Context context) {
		super(context);
		mContext = context;

		IntentFilter filter = new IntentFilter("com.bralalia.mylifetoday.linkedin_feeds_updated");
		mReceiver = new LinkedInUpdateReceiver();
		// The receiver is an inner class holding this page, so the context keeps the page alive
		// until cleanup() unregisters it.
		mContext.registerReceiver(mReceiver, filter);

		mFeedsCursor = DBProvider.instance(mContext).getLinkedInDatabase().getFeeds();
		View view = LayoutInflater.from(context).inflate(R.layout.linkedin_page, null);
		addView(view);
		ListView list = (ListView) findViewById(R.id.linkedInList);
		// The empty view stands in for the list while the cursor has no rows.
		list.setEmptyView(findViewById(R.id.linkedInListEmpty));
		list.setAdapter(new LinkedInAdapter(context, mFeedsCursor));

		findViewById(R.id.linkedInTitleShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares only when MainPage reports LinkedIn enabled; otherwise it casts the
				// page's context to LifeTodayActivity, so any other context throws
				// ClassCastException here.
				if (MainPage.isLinkedInEnabled()) {
					new LinkedInComposeArticleDialog(mContext).show();
				} else {
					((LifeTodayActivity) mContext).startLinkedInSignin();
				}
			}
		});
	}

	public void cleanup() {
		mContext.unregisterReceiver(mReceiver);
		mFeedsCursor.close();
	}

	private class LinkedInAdapter extends SimpleCursorAdapter {
		private ImageLoader mImageLoader = null;

		public LinkedInAdapter(Context context, Cursor c) {
			// Empty from and to arrays bind no column automatically, because getView fills every
			// view itself.
			super(context, R.layout.linkedin_list_item, c, new String[] {}, new int[] {});
			mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.linkedin_list_item, null);
			}
			Cursor c = getCursor();
			// When the cursor can't move to the position, no row is built and null is returned.
			if (!c.moveToPosition(position)) {
				return null;
			}

			String name = c.getString(LinkedInDatabase.SCREEN_NAME_COLUMN);
			// The text is HTML: the screen name in bold plus a space when it is non-empty, then
			// the update text, a line break and the friendly date; name "Ana" and text "joined"
			// give "<b>Ana</b> joined<br>" followed by the date.
			String text = (name.length() > 0 ? "<b>" + name + "</b> " : "")
					+ c.getString(LinkedInDatabase.FEED_TEXT_COLUMN) + "<br>"
					+ DateHelpers.linkedInFriendlyDate(c.getString(LinkedInDatabase.FEED_DATE_COLUMN));
			((TextView) v.findViewById(R.id.linkedInItemText)).setText(Html.fromHtml(text));

			// Each count shows only when its flag column is 1: likable with 3 likes and
			// commentable with 0 comments gives "3 likes 0 comments", and with neither flag the
			// string stays empty and the view is hidden.
			String counts = "";
			if (c.getInt(LinkedInDatabase.FEED_IS_LIKABLE) == 1) {
				counts += c.getInt(LinkedInDatabase.FEED_NUM_LIKES) + " likes ";
			}
			if (c.getInt(LinkedInDatabase.FEED_IS_COMMENTABLE) == 1) {
				counts += c.getInt(LinkedInDatabase.FEED_NUM_COMMENTS) + " comments";
			}
			TextView likesAndComments = (TextView) v.findViewById(R.id.likesAndComments);
			likesAndComments.setText(counts);
			likesAndComments.setVisibility(counts.length() > 0 ? View.VISIBLE : View.GONE);

			ImageView picture = (ImageView) v.findViewById(R.id.profileImage);
			String imgUrl = c.getString(LinkedInDatabase.SCREEN_IMAGE_URL_COLUMN);
			// The tag is set before DisplayImage so the loader can tell, when the download ends,
			// whether this recycled row still wants the picture.
			picture.setTag(imgUrl);
			mImageLoader.DisplayImage(imgUrl, picture);
			return v;
		}
	}

	private class LinkedInUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.linkedin_feeds_updated")) {
				// requery() reruns the query on the same cursor, and the adapter observing it
				// redraws the list without being given a new cursor.
				mFeedsCursor.requery();
			}
		}
	}
}
