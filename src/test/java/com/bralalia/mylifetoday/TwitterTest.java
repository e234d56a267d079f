/*
 * Drives the app's Twitter part end to end against the services replacement. signIn taps the
 * widget, runs the OAuth activity that the tap starts and hands that activity's result back to
 * LifeTodayActivity. The tests then compose, retweet, favourite, reply, like the app and sign out,
 * checking both the screen and the tweets table. Most checks go through waitFor, because the app's
 * network work finishes after the tap.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends AppTestCase {

	/** Signs in through TwitterOAuthActivity and brings LifeTodayActivity back with its result. */
	private void signIn() throws Exception {
		activity.findViewById(R.id.twitterWidget).performClick();
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(TwitterOAuthActivity.class.getName(), signIn.getComponent().getClassName());
		// While the sign-in activity is in front, the main activity is paused and stopped, as
		// Android would do. It later receives the result through newIntent, followed by restart
		// and resume.
		controller.pause().stop();
		TwitterOAuthActivity oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, signIn).setup().get();
		followSignInRedirect((WebView) oauth.findViewById(R.id.linkedin_webview));
		waitFor("the token pair", () -> shadowOf(oauth).peekNextStartedActivity() != null);
		controller.newIntent(shadowOf(oauth).getNextStartedActivity()).restart().resume();
		waitFor("the timeline", () -> preview(R.id.tweetPreview).contains("Coffee first, then the world."));
		activity.findViewById(R.id.twitterWidget).performClick();
		idle();
	}

	private int flag(String tweetId, int column) {
		Cursor c = DBProvider.instance(activity).getTwitterDatabase().getTweets();
		try {
			while (c.moveToNext()) {
				if (c.getString(TweetsDatabase.TWEET_ID_COLUMN).equals(tweetId)) {
					return c.getInt(column);
				}
			}
			// -1 means that no row has that id. A waitFor on 0 or 1 then keeps waiting instead of
			// passing.
			return -1;
		} finally {
			c.close();
		}
	}

	/** A view of the row that shows the tweet with that id. */
	private TextView rowView(String tweetId, int id) {
		ListView list = laidOut((ListView) activity.findViewById(R.id.twitterList));
		Cursor c = DBProvider.instance(activity).getTwitterDatabase().getTweets();
		try {
			// This leaves the cursor on the matching row, and its position is taken as the index
			// of the list child. That holds only while the list shows the tweets in getTweets
			// order and has laid every row out. With no match, the position ends past the last row
			// and getChildAt gives null.
			while (c.moveToNext() && !c.getString(TweetsDatabase.TWEET_ID_COLUMN).equals(tweetId)) {
			}
			return (TextView) list.getChildAt(c.getPosition()).findViewById(id);
		} finally {
			c.close();
		}
	}

	private void refresh() throws Exception {
		// The service is named only by its action, which is the class name, so the intent is
		// implicit.
		activity.startService(new Intent(TwitterDataService.class.getName()));
		idle();
	}

	@Test
	public void signInFillsPageAndPreviewThenComposeRetweetFavouriteReplyAndSignOut() throws Exception {
		launch();
		// A page that was on screen once still shows its list when its first items arrive off screen
		LifeTodayActivity.switchPage(LifeTodayActivity.TWITTER_PAGE);
		LifeTodayActivity.switchPage(LifeTodayActivity.MAIN_PAGE);
		idle();
		signIn();
		assertNotNull(prefs().getString("twitter_access_token", null));
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.twitterList).getVisibility());
		assertTrue(rowView("2003", R.id.twitterItemText).getText().toString().startsWith("ana_s (5m)"));

		// Compose: the counter counts down from 140, the tweet reaches the replacement and shows after the refresh
		activity.findViewById(R.id.twitterTitleNewTweet).performClick();
		ComposeTweetDialog compose = (ComposeTweetDialog) ShadowDialog.getLatestDialog();
		((EditText) compose.findViewById(R.id.tweetText)).setText("Hello from the tests");
		// "Hello from the tests" is 20 characters, and 140 - 20 = 120.
		assertEquals("120", ((TextView) compose.findViewById(R.id.textCount)).getText().toString());
		compose.findViewById(R.id.tweetButton).performClick();
		waitFor("the new tweet", () -> preview(R.id.tweetPreview).contains("Hello from the tests"));

		// Retweet and favourite reach the replacement: a new fetch keeps the flags
		rowView("2003", R.id.retweet).performClick();
		rowView("2003", R.id.favorite).performClick();
		waitFor("the retweet", () -> flag("2003", TweetsDatabase.TWEET_RETWEETED_COLUMN) == 1);
		// With the table emptied, the flags can come back only from the refresh, so they show that
		// the replacement kept both the retweet and the favourite.
		DBProvider.instance(activity).getTwitterDatabase().clearTweets();
		refresh();
		waitFor("the refreshed flags", () -> flag("2003", TweetsDatabase.TWEET_RETWEETED_COLUMN) == 1
				&& flag("2003", TweetsDatabase.TWEET_FAVS_COLUMN) == 1);

		// Reply opens the dialog with "@name "
		rowView("2002", R.id.reply).performClick();
		compose = (ComposeTweetDialog) ShadowDialog.getLatestDialog();
		assertEquals("@ben_k ", ((EditText) compose.findViewById(R.id.tweetText)).getText().toString());
		compose.dismiss();

		// Liking the app from the title bar tweets its message
		activity.findViewById(R.id.lifeTodayTitleLike).performClick();
		LikeAppDialog like = (LikeAppDialog) ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) like.findViewById(R.id.facebook)).setChecked(false);
		like.findViewById(R.id.likeButton).performClick();
		// settle also waits for background threads, so the like's tweet has been sent before
		// refresh fetches the timeline.
		stubs.AndroidHost.settle();
		refresh();
		waitFor("the like tweet", () -> preview(R.id.tweetPreview).contains(activity.getString(R.string.like_app_text)));

		// Disabling Twitter in content config signs out and clears the tweets
		new ContentConfigDatabase(activity).disableContentItem(ContentConfigDatabase.CONTENT_ID_TWITTER);
		idle();
		assertNull(prefs().getString("twitter_access_token", null));
		assertEquals(0, DBProvider.instance(activity).getTwitterDatabase().getTweets().getCount());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.twitterWidget).getVisibility());
	}

	@Test
	public void retweetAndFavouriteThatTheReplacementRefusesResetTheRow() throws Exception {
		launch();
		signIn();
		// Tweet 999 exists only in the local table. The replacement has no status with that id, so
		// retweeting or favouriting it gets a 404.
		DBProvider.instance(activity).getTwitterDatabase().insertTweet("999", "ghost", "", "gone", "", "", false, false);
		activity.sendBroadcast(new Intent("com.bralalia.mylifetoday.tweets_updated"));
		idle();
		rowView("999", R.id.retweet).performClick();

		waitFor("the refusal", () -> activity.getString(R.string.retweet_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the reset", () -> flag("999", TweetsDatabase.TWEET_RETWEETED_COLUMN) == 0);

		// The favourite is sent off the UI thread, and a refusal clears the flag the tap set
		rowView("999", R.id.favorite).performClick();
		waitFor("the favourite refusal", () -> activity.getString(R.string.fav_tweet_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the favourite reset", () -> flag("999", TweetsDatabase.TWEET_FAVS_COLUMN) == 0);
	}
}
