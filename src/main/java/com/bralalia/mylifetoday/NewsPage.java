/*
 * Shows stored news rows in a list and re-queries its cursor whenever a news-updated broadcast
 * arrives. The adapter binds each row's image, title, source and date, and wires shared click
 * listeners that find the clicked row by list position and read it from the same cursor. The tweet
 * and fb listeners hand the post type, title and URL to a background task that asks a
 * URL-shortening web service for a short id, then opens the matching compose dialog. Failures show
 * a toast on the UI thread, and the owner calls cleanup to unregister the receiver and close the
 * cursor.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPage extends RelativeLayout {

	private ListView mNewsList = null;
	private SimpleCursorAdapter mNewsListAdapter = null;
	/**
	 * Kept for the adapter, the dialogs and the failure toasts; tweetFailure and fbFailure cast it
	 * to Activity, so the page must be built with an Activity context.
	 */
	private Context mContext = null;
	/**
	 * One cursor shared by the adapter, getView and every click listener; requery refreshes it in
	 * place, so all of them keep using the same object.
	 */
	private Cursor mNewsCursor = null;
	private NewsUpdateReceiver mReceiver = null;

//============================================================
	public NewsPage(Context context) {
		super(context);
		mContext = context;
		
		IntentFilter filter = new IntentFilter("com.bralalia.mylifetoday.news_updated");
		mReceiver = new NewsUpdateReceiver();
		// getContext returns the context given to the constructor, the same object stored in
		// mContext, so cleanup can unregister through mContext.
		getContext().registerReceiver(mReceiver, filter);
		
		mNewsCursor = DBProvider.instance(mContext).getNewsDatabase().getNews();
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.news_page, null);
		addView(view);
		mNewsList = (ListView) findViewById(R.id.newsList);
		// ListView shows this view instead of the list while the adapter has no rows.
		mNewsList.setEmptyView(findViewById(R.id.newsListEmpty));
		// No column mappings are needed because NewsAdapter overrides getView and binds every
		// field itself.
		String[] from = new String[] {};
		int[] to = new int[] {};
		mNewsListAdapter = new NewsAdapter(this, this.mContext, R.layout.news_list_item, mNewsCursor, from, to);
		mNewsList.setAdapter(mNewsListAdapter);
	}
//============================================================
	public void cleanup() {
		// Call once when the page is discarded; afterwards the cursor is closed and broadcasts no
		// longer refresh the list.
		mContext.unregisterReceiver(mReceiver);
		mNewsCursor.close();
	}

//============================================================
	private class NewsUpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.news_updated") ) {
				if (mNewsCursor != null) {
					// requery reruns the cursor's query in place, and the adapter built on this
					// cursor is notified and redraws the list.
					mNewsCursor.requery();
				}
			}
		}
	}
	//================================================================
	private void tweetFailure(){

		((Activity) mContext).runOnUiThread(new Runnable() {
			// Toasts have to be shown on the UI thread, but displayError is called from
			// doInBackground on a worker thread.
			public void run() {
				Toast.makeText(mContext.getApplicationContext(), R.string.tweet_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
//================================================================
	private void fbFailure(){
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext.getApplicationContext(), R.string.fb_post_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
//================================================================
	private void displayError(String postType) {
		// Any post type other than "tweet", including "fb", gets the fb error text.
		if (postType.equals("tweet")){
			tweetFailure();
		} else {
			fbFailure();
		}
	}
//================================================================
	private class ShortenUrlTask extends AsyncTask<String, Void, String> {

		private final String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url";
		/**
		 * Set from the execute arguments in doInBackground and read later by onPostExecute to
		 * choose and fill the dialog.
		 */
		private String mPostType = null;
		private String mTitle = null;
		private String mLongUrl = null;

		@Override
		protected String doInBackground(String... arg) {
			String retStr = null;
			// Arguments must come in order: post type ("tweet" or "fb"), title, long URL.
			mPostType = arg[0];
			mTitle = arg[1];
			mLongUrl = arg[2];
			try {

				//Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 5000;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				//Set the default socket timeout in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient hc = new DefaultHttpClient(httpParameters);

				HttpPost request = new HttpPost(GOOGLE_URL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");

				JSONObject obj = new JSONObject();
				obj.put("longUrl", mLongUrl);
				// The request body is a one-key JSON object holding the long URL under longUrl,
				// sent as UTF-8.
				request.setEntity(new StringEntity(obj.toString(), "UTF-8"));

				HttpResponse resp = hc.execute(request);

				// Only a 200 reply yields a body; any other status leaves retStr null, so
				// onPostExecute opens no dialog and no error toast is shown.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					resp.getEntity().writeTo(out);
					out.close();

					retStr = out.toString();
				}
				hc.getConnectionManager().shutdown();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, including a connect or read timeout from the limits above, shows
				// the error toast for this post type and returns null.
				displayError(mPostType);
			}
			return retStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					// The reply is read as JSON whose id field holds the short URL; a reply
					// without id opens nothing.
					if (obj.has("id") ) {
						if (mPostType.equals("tweet") ) {
							// The tweet text is the title, a space, then the short URL: title T
							// and id S give "T S".
							String tweetStr = mTitle + " " + obj.getString("id");
							ComposeTweetDialog composeTweet = new ComposeTweetDialog(mContext);
							composeTweet.setInitText(tweetStr);
							composeTweet.show();
						} else if (mPostType.equals("fb")) {
							// Unlike the tweet, the fb dialog gets the title as its text and the
							// short URL as a separate link.
							FacebookPostStatusDialog fbPost = new FacebookPostStatusDialog(mContext, FacebookPostStatusDialog.LINK_TYPE);
							fbPost.setInitText(mTitle);
							fbPost.setInternalLink(obj.getString("id") );
							fbPost.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//================================================================
	private static class NewsAdapter extends SimpleCursorAdapter {

		private NewsPage mNewsPage = null;
		private Context context = null;
		private LayoutInflater mInflater = null;
		private ImageLoader mImageLoader = null;

//==============================================================
		private OnClickListener mPostOnFbListener = new OnClickListener() {
			public void onClick(View item) {
				// Without a network only a toast is shown and no request starts.
				if (MainPage.isNetworkAvailable() == false) {
					Toast.makeText(context, R.string.no_internet_short, Toast.LENGTH_LONG).show();
				} else {
					// The listener sits on a child of the row, so the row's position comes from
					// the clicked view's parent; the shared cursor is moved there before the title
					// and URL are read.
					int selectedIndex = mNewsPage.mNewsList.getPositionForView((View) item.getParent());
					c.moveToPosition(selectedIndex);
					ShortenUrlTask urlShortener = mNewsPage.new ShortenUrlTask();
					urlShortener.execute("fb", c.getString(NewsFeedDatabase.NEWS_TITLE_COLUMN), c.getString(NewsFeedDatabase.NEWS_URL_COLUMN));
				}
			}
		};
//==============================================================
		private OnClickListener mTweetListener = new OnClickListener() {
			public void onClick(View item) {
				if (MainPage.isNetworkAvailable() == false) {
					Toast.makeText(context, R.string.no_internet_short, Toast.LENGTH_LONG).show();
				} else {
					// Same lookup as the fb listener, but starts the task with post type "tweet".
					int selectedIndex = mNewsPage.mNewsList.getPositionForView((View) item.getParent());
					c.moveToPosition(selectedIndex);
					ShortenUrlTask urlShortener = mNewsPage.new ShortenUrlTask();
					urlShortener.execute("tweet", c.getString(NewsFeedDatabase.NEWS_TITLE_COLUMN), c.getString(NewsFeedDatabase.NEWS_URL_COLUMN));
				}
			}
		};
//==============================================================
		private OnClickListener mOpenNewsListener = new OnClickListener() {
			public void onClick(View item) {
				int selectedIndex = mNewsPage.mNewsList.getPositionForView((View) item.getParent());
				c.moveToPosition(selectedIndex);
				// The link is opened only when the URL column is non-empty, by whichever activity
				// handles ACTION_VIEW for it.
				if (c.getString(NewsFeedDatabase.NEWS_URL_COLUMN).length() > 0) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(NewsFeedDatabase.NEWS_URL_COLUMN)));
					context.startActivity(browserIntent);
				}
			}
		};
//----------------------------------------------------------
		static class ViewHolder {
			/**
			 * Child views of one inflated row, cached in the row's tag so a recycled row skips
			 * findViewById; any of them can be null if the layout lacks that id, which is why
			 * getView checks each before use.
			 */
			ImageView feedItemImage;
			TextView feedItemText;
			TextView tweet;
			TextView post_on_fb;
		}
//----------------------------------------------------------
		private Cursor c;

//==============================================================
		public NewsAdapter(NewsPage parent, Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

			mNewsPage = parent;
			// The same cursor the base class holds; getView and the listeners all move it, so its
			// position changes with each bind or click.
			this.c = c;
			this.context = context;
			mInflater = LayoutInflater.from(context);
			mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
		}
//==============================================================
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;

			if (convertView == null) {
				v = mInflater.inflate(R.layout.news_list_item, null);
				// Creates a ViewHolder and stores references to the child views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.feedItemImage = (ImageView) v.findViewById(R.id.feedItemImage);
				holder.feedItemText = (TextView) v.findViewById(R.id.feedItemText);
				holder.tweet = (TextView) v.findViewById(R.id.tweet);
				holder.post_on_fb = (TextView) v.findViewById(R.id.post_on_fb);

				v.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) v.getTag();
			}

			if (!c.moveToPosition(position)) {
				v = null;
			} else {

				if (holder.feedItemImage != null) {
					String imgUrl = c.getString(NewsFeedDatabase.NEWS_MEDIA_URL_COLUMN);
					if ( imgUrl != null && imgUrl.length() > 0) {
						// A recycled row may still show an earlier item's image, so visibility is
						// set in both branches; the URL is stored as the view's tag before
						// DisplayImage runs.
						holder.feedItemImage.setTag(imgUrl);
						mImageLoader.DisplayImage(imgUrl, holder.feedItemImage);
						holder.feedItemImage.setVisibility(View.VISIBLE);
					} else {
						holder.feedItemImage.setVisibility(View.GONE);
					}
				}

				if (holder.feedItemText != null) {
					// Built as HTML lines: the title, then the source in blue, then the friendly
					// date, so title T, source S and date D render as T, S and D on three lines.
					String str = c.getString(NewsFeedDatabase.NEWS_TITLE_COLUMN) + "<br><font color='blue'>" +
							c.getString(NewsFeedDatabase.NEWS_SOURCE_COLUMN) + "</font><br>" +
							DateHelpers.newsFriendlyDate(c.getString(NewsFeedDatabase.NEWS_DATE_COLUMN));
					holder.feedItemText.setText(Html.fromHtml(str));
					// The listeners are shared instances; each finds its row from the clicked
					// view's position at click time, so nothing row-specific is bound here.
					holder.feedItemText.setOnClickListener(mOpenNewsListener);
				}

				if (holder.tweet != null) {
					holder.tweet.setOnClickListener(mTweetListener);
				}

				if (holder.post_on_fb != null) {
					holder.post_on_fb.setOnClickListener(mPostOnFbListener);
				}
			}

			return(v);
		}
	}
}
