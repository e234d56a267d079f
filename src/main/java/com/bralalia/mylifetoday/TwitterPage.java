/*
 * Shows the stored tweets in a list and lets the user compose tweets, reply to them, retweet,
 * favorite and open them. The constructor opens a cursor over the tweet table and binds it to a
 * list through an adapter that fills each row itself. It also registers a receiver that re-queries
 * that cursor when a tweets-updated broadcast arrives. A retweet or favorite tap first writes the
 * new flag to the database and re-queries. A background task then sends a signed POST; if that
 * fails, the task writes the flag back to false and shows a toast. cleanup must be called to
 * unregister the receiver and close the cursor.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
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

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterPage extends RelativeLayout {
	/**
	 * Static, so every instance shares one cursor and each new page replaces it; the adapter, the
	 * receiver and both tasks re-query this same object.
	 */
	private static Cursor mTweetsCursor = null;
	private SharedPreferences mPrefs = null;
	/**
	 * Read from preferences here and read again in each background task before signing, so a
	 * sign-in made after the page was built is picked up.
	 */
	private String mTwitterToken = null;
	private String mTwitterSecret = null;
	private OAuthService mTwitterService = null;
	private ListView mTwitterList = null;
	private SimpleCursorAdapter mTwitterListAdapter = null;
	/**
	 * The ":id" marker is replaced with replaceFirst, so tweet id 123 gives
	 * .../statuses/retweet/123.json.
	 */
	private String API_RETWEET = "https://api.twitter.com/1.1/statuses/retweet/:id.json";
	/**
	 * Here the id is a query parameter, so tweet id 123 gives .../favorites/create.json?id=123.
	 */
	private String API_CREATE_FAVORITE = "https://api.twitter.com/1.1/favorites/create.json?id=:id";
	private Context mContext = null;
	/**
	 * Kept so cleanup can unregister the same receiver instance.
	 */
	private TweetsUpdateReceiver mReceiver = null;

	public TwitterPage(Context context) {
		super(context);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Register broadcast receiver
		IntentFilter filter = new IntentFilter(
				"com.bralalia.mylifetoday.tweets_updated");
		mReceiver = new TweetsUpdateReceiver();
		// Registered before the cursor exists, which is why onReceive checks the cursor for null.
		mContext.registerReceiver(mReceiver, filter);

		// Create a cursor
		mTweetsCursor = DBProvider.instance(mContext).getTwitterDatabase()
				.getTweets();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.twitter_page, null, false);
		addView(view);

		mTwitterList = (ListView) findViewById(R.id.twitterList);
		mTwitterList.setEmptyView(findViewById(R.id.twitterListEmpty));

		//
		// Array of Strings that have to go to other visible items in the tweet
		// item, but we will handle them separately so it's still empty
		//
		String[] from = {};
		// With empty from/to arrays the base adapter maps no columns; getView binds every field by
		// hand.
		int[] to = {};
		mTwitterListAdapter = new TweetsAdapter(this, context,
				R.layout.twitter_list_item, mTweetsCursor, from, to);

		mTwitterList.setAdapter(mTwitterListAdapter);

		TextView twitterTitle = (TextView) findViewById(R.id.twitterTitleNewTweet);
		twitterTitle.setOnClickListener(twitterTitleListener);

		TextView twitterTitleImage = (TextView) findViewById(R.id.twitterTitleNewTweetImage);
		twitterTitleImage.setOnClickListener(twitterTitleListener);

		// Either value is null until the user signs in; the tasks send nothing while either one is
		// null.
		mTwitterToken = mPrefs.getString("twitter_access_token", null);
		mTwitterSecret = mPrefs.getString("twitter_access_secret", null);
		// This scribe service signs the OAuth requests built by the retweet and favorite tasks.
		mTwitterService = new ServiceBuilder().provider(TwitterApi.class)
				.apiKey("YOUR_TWITTER_CONSUMER_KEY")
				.apiSecret("YOUR_TWITTER_CONSUMER_SECRET")
				.callback(TwitterOAuthActivity.CALLBACK).build();
	}

	/**
	 * Call once when the page is discarded; it releases the receiver registered and the cursor
	 * opened in the constructor.
	 */
	public void cleanup() {
		mContext.unregisterReceiver(mReceiver);
		mTweetsCursor.close();
	}

	/**
	 * Shared by the title text and the title image, so both open the compose flow.
	 */
	private View.OnClickListener twitterTitleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MainPage.isTwitterEnabled()) {
				composeTweet();
			} else {
				// When Twitter is not enabled, shows a dialog the user can only leave through its
				// buttons: sign in or close.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.twitter_compose_error)
						.setCancelable(false)
						.setPositiveButton(R.string.signin,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										// Assumes the view's context is a LifeTodayActivity; any
										// other context makes this cast throw.
										LifeTodayActivity lifeActivity = (LifeTodayActivity) getContext();
										lifeActivity.startTwitterSignin();
									}
								})
						.setNegativeButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	// Show the retweet error on the UI thread
	private void retweetFailure() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext.getApplicationContext(),
						R.string.retweet_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Like retweetFailure, it is called from a background thread and posts its toast to the UI
	 * thread, so mContext must be an Activity.
	 */
	private void favTweetFailure() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext.getApplicationContext(),
						R.string.fav_tweet_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens an empty compose dialog; the reply listener reuses the same dialog with prefilled
	 * text.
	 */
	public void composeTweet() {
		Context context = getContext();
		ComposeTweetDialog dialog = new ComposeTweetDialog(context);
		dialog.show();
	}

	/**
	 * Runs with params[0] as the tweet id. The click listener has already marked the tweet as
	 * retweeted, so this task only reverts that flag when sending fails.
	 */
	private class ReTweetTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String tweetId = params[0];
			String urlStr = API_RETWEET.replaceFirst(":id", tweetId);

			mTwitterToken = mPrefs
					.getString("twitter_access_token", null);
			mTwitterSecret = mPrefs.getString("twitter_access_secret",
					null);
			// If either credential is missing, no request is sent and the flag set by the listener
			// stays true.
			if ((mTwitterToken != null) && (mTwitterSecret != null)) {
				Response response;
				try {
					OAuthRequest request = new OAuthRequest(Verb.POST, urlStr);
					Token accessToken = new Token(mTwitterToken, mTwitterSecret);
					mTwitterService.signRequest(accessToken, request);
					response = request.send();
				} catch (Exception e) {
					e.printStackTrace();

					// Failure. Reset the flag and notify the user
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateRetweetStatus(tweetId, false);
					retweetFailure();
					return null;
				}
				// A response the library reports as unsuccessful is handled like an exception: the
				// flag is reverted and a toast is shown.
				if (!response.isSuccessful()) {
					// Failure. mark retweeted status as false
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateRetweetStatus(tweetId, false);
					retweetFailure();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread after every outcome, so the list reflects the final flag.
		 */
		protected void onPostExecute(Void result) {
			//
			// Update the cursor
			//
			mTweetsCursor.requery();
		}
	}

	/**
	 * Favorites synchronously through a new twitter4j client built from the current preferences. A
	 * non-numeric id is only logged. A TwitterException shows a toast, with a specific message for
	 * error code -1 and a generic one for any other code.
	 */
	private void markTweetAsFavourite(String tweetId) {
		Twitter twitter = getTwitter();
		try {
			twitter.createFavorite(Long.parseLong(tweetId));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (TwitterException e) {
			e.printStackTrace();
			switch (e.getErrorCode()) {
			case -1:
				Toast.makeText(mContext, "Cannot mark as favourite",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(mContext, "Twitter error", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * Mirrors ReTweetTask, but uses the favorite endpoint and the favorite flag.
	 */
	private class FavoriteTweetTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String tweetId = params[0];
			String urlStr = API_CREATE_FAVORITE.replaceFirst(":id", tweetId);

			mTwitterToken = mPrefs
					.getString("twitter_access_token", null);
			mTwitterSecret = mPrefs.getString("twitter_access_secret",
					null);
			if ((mTwitterToken != null) && (mTwitterSecret != null)) {
				Response response;
				try {
					OAuthRequest request = new OAuthRequest(Verb.POST, urlStr);
					Token accessToken = new Token(mTwitterToken, mTwitterSecret);
					mTwitterService.signRequest(accessToken, request);
					response = request.send();
				} catch (Exception e) {
					e.printStackTrace();
					// Failure. Reset the flag and notify the user
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateFavoriteStatus(tweetId, false);
					favTweetFailure();
					return null;
				}
				if (!response.isSuccessful()) {
					// Failure. mark favorited status as false
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateFavoriteStatus(tweetId, false);
					favTweetFailure();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			//
			// Update the cursor
			//
			mTweetsCursor.requery();
		}
	}
	
	/**
	 * The shared click listeners find their row by asking the list for the position of the clicked
	 * view's parent, then moving the cursor c to that position.
	 */
	private class TweetsAdapter extends SimpleCursorAdapter {
		private TwitterPage mTwitterPage = null;
		private Context context = null;
		private LayoutInflater mInflater = null;
		private ImageLoader mImageLoader = null;
		private View.OnClickListener mRetweetListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainPage.isNetworkAvailable()) {
					Toast.makeText(context, R.string.no_internet_short,
							Toast.LENGTH_LONG).show();
				} else {
					// Expects the tapped text view to be a direct child of the row view;
					// getPositionForView turns that row view into the adapter position used to
					// read the tweet id.
					int position = mTwitterPage.mTwitterList
							.getPositionForView((View) v.getParent());
					c.moveToPosition(position);
					String tweetId = c.getString(TweetsDatabase.TWEET_ID_COLUMN);

					// Mark the tweet as retweeted before the request is sent
					try {
						// Pauses the click-handling thread for 600 ms before the flag is written.
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The flag is written before the request is sent. After the requery the row
					// shows the retweeted icon with no listener, so it cannot be tapped again
					// while the task runs.
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateRetweetStatus(tweetId, true);

					//
					// Re-query the cursor
					//
					mTweetsCursor.requery();
					// ReTweetTask is an inner class of TwitterPage, so it is created through the
					// page instance.
					ReTweetTask retweetTask = mTwitterPage.new ReTweetTask();
					retweetTask.execute(tweetId);
				}
			}
		};

		private View.OnClickListener mFavoriteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainPage.isNetworkAvailable()) {
					Toast.makeText(context, R.string.no_internet_short,
							Toast.LENGTH_LONG).show();
				} else {
					int position = mTwitterPage.mTwitterList
							.getPositionForView((View) v.getParent());
					c.moveToPosition(position);
					String tweetId = c.getString(TweetsDatabase.TWEET_ID_COLUMN);

					// Mark the tweet as favorited before the request is sent
					try {
						// Same 600 ms pause as the retweet listener, before the favorite flag is
						// written.
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DBProvider.instance(mContext).getTwitterDatabase()
							.updateFavoriteStatus(tweetId, true);

					//
					// Re-query the cursor
					//
					mTweetsCursor.requery();

					// The task reverts the favorite flag if the POST fails.
					mTwitterPage.new FavoriteTweetTask().execute(tweetId);
				}
			}
		};

		private View.OnClickListener mOpenTweetListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainPage.isNetworkAvailable()) {
					Toast.makeText(context, R.string.no_internet_short,
							Toast.LENGTH_LONG).show();
				} else {
					int position = mTwitterPage.mTwitterList
							.getPositionForView((View) v.getParent());
					c.moveToPosition(position);
					// An empty URL string opens nothing; otherwise the URL is handed to any app
					// that can view it.
					if (c.getString(TweetsDatabase.TWEET_URL_COLUMN).length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(TweetsDatabase.TWEET_URL_COLUMN)));
						context.startActivity(browserIntent);
					}
				}
			}
		};

		private View.OnClickListener mReplyTweetListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = mTwitterPage.mTwitterList.getPositionForView((View) v.getParent());
				c.moveToPosition(position);
				String replyTo ="@" + c.getString(TweetsDatabase.TWEET_SCREEN_NAME_COLUMN);
				ComposeTweetDialog dialog = new ComposeTweetDialog(context);
				dialog.setTitle("Reply to " + replyTo);
				dialog.setInitText(replyTo + " ");
				dialog.show();
			}
		};
		/**
		 * This is the same cursor given to the base class. getView and the listeners both move it,
		 * so its position is whichever row was last bound or clicked.
		 */
		private Cursor c;

		// Tweet items are bound manually in getView()
		public TweetsAdapter(TwitterPage twitterPage, Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
			mTwitterPage = twitterPage;
			this.c = c;
			this.context = context;
			mInflater = LayoutInflater.from(context);
			// Obtained with the application context, so the shared loader does not hold onto this
			// page's context.
			mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
		}

		class ViewHolder {
			ImageView twitterScreenImage;
			TextView twitterItemText;
			TextView retweetText;
			TextView favoriteText;
			TextView replyText;
		}
		
		/**
		 * Reuses convertView through the ViewHolder stored in its tag. Returns null when the
		 * position is outside the cursor.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

            if(v == null) {

                v = mInflater.inflate(R.layout.twitter_list_item, null);

                holder = new ViewHolder();
                holder.twitterScreenImage = (ImageView)v.findViewById(R.id.twitterScreenImage);
                holder.twitterItemText = (TextView)v.findViewById(R.id.twitterItemText);
                holder.retweetText = (TextView)v.findViewById(R.id.retweet);
                holder.favoriteText = (TextView)v.findViewById(R.id.favorite);
                holder.replyText = (TextView)v.findViewById(R.id.reply);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

			// Move the cursor to the current row
			if (!c.moveToPosition(position)) {
				return null;
			}

			// 
			// Retweet status 
			//
			int retweeted = c.getInt(TweetsDatabase.TWEET_RETWEETED_COLUMN);
			// Only the value 1 counts as retweeted. The listener is cleared or set on every bind
			// because a recycled row may still carry the previous row's listener.
			if (retweeted == 1) {
				holder.retweetText
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.retweeted, 0, 0, 0);
				holder.retweetText.setOnClickListener(null);
			} else {
				holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.retweet, 0, 0, 0);
				holder.retweetText.setOnClickListener(mRetweetListener);
			}

			//
			// Favorite status 
			//
			int favorited = c.getInt(TweetsDatabase.TWEET_FAVS_COLUMN);
			// Same rule as retweets: 1 shows the favorited icon with no listener, and any other
			// value makes the button active.
			if (favorited == 1) {
				holder.favoriteText
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.favorited, 0, 0, 0);
				holder.favoriteText.setOnClickListener(null);
			} else {
				holder.favoriteText
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.favorite, 0, 0, 0);
				holder.favoriteText.setOnClickListener(mFavoriteListener);
			}
			
			//
			// Reply
			//
			holder.replyText.setOnClickListener(mReplyTweetListener);

			//
			// Twitter item text
			//
			if (holder.twitterItemText != null) {
				// Builds the HTML for the row: bold screen name, the friendly date in parentheses,
				// a line break, then the tweet text; for example "<b>alice</b> (date)<br>text".
				String twitterItemText = "<b>"
						+ c.getString(TweetsDatabase.TWEET_SCREEN_NAME_COLUMN)
						+ "</b> ("
						+ DateHelpers
								.twitterFriendlyDate(c
										.getString(TweetsDatabase.TWEET_DATE_COLUMN)) + ")<br>"
						+ c.getString(TweetsDatabase.TWEET_TEXT_COLUMN);
				holder.twitterItemText.setText(Html.fromHtml(twitterItemText));
				holder.twitterItemText.setOnClickListener(mOpenTweetListener);
			}

			//
			// Update twitter screen image
			//
			if (holder.twitterScreenImage != null) {
				String imgUrl = c.getString(TweetsDatabase.TWEET_SCREEN_IMAGE_URL_COLUMN);
				// The view is tagged with its row's image URL before the loader is asked to
				// display that URL.
				holder.twitterScreenImage.setTag(imgUrl);
				mImageLoader.DisplayImage(imgUrl, holder.twitterScreenImage);
			}
			return v;
		}
	}

	/**
	 * Re-querying the shared cursor refreshes the list, because the adapter holds that same
	 * cursor.
	 */
	private class TweetsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.tweets_updated")) {
				// Update the adapter
				if (mTweetsCursor != null) {
					mTweetsCursor.requery();
				}
			}
		}
	}
	
	/**
	 * Builds a new twitter4j client on each call with SSL enabled. It reads the access token and
	 * secret from preferences at call time, so they may be null before sign-in.
	 */
	protected Twitter getTwitter() {
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		Configuration conf = confbuilder
		  .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
		  .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
		  .setOAuthAccessToken(mPrefs.getString("twitter_access_token", null))
		  .setOAuthAccessTokenSecret(mPrefs.getString("twitter_access_secret", null))
		  .setUseSSL(true)
		  .build();
		return new TwitterFactory(conf).getInstance();
	}


}
