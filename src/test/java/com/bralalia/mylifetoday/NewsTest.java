/*
 * Runs the news source through its feed settings. Each configure call opens the feed preferences
 * activity, applies one change and leaves with Back, after which the enabled feeds are reloaded
 * into the news list and the preview. The test then shares a row through the tweet and Facebook
 * dialogs, which open only once a shortened link is ready. Finally it turns off the first feed,
 * inserts a row with no picture, and rebroadcasts the news update.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NewsTest extends AppTestCase {

	private String news() {
		return textOf(laidOut((ListView) activity.findViewById(R.id.newsList)));
	}

	/** Runs NewsFeedPreferencesActivity with the change and leaves it with Back. */
	private void configure(java.util.function.Consumer<NewsFeedPreferencesActivity> change) throws Exception {
		ActivityController<NewsFeedPreferencesActivity> prefs = Robolectric.buildActivity(NewsFeedPreferencesActivity.class).setup();
		// The list is laid out first so that getChildAt can reach the feed rows the change
		// touches.
		laidOut((ListView) prefs.get().findViewById(R.id.feedUrlList));
		change.accept(prefs.get());
		// The reload is expected after Back, so Back runs before the controller is torn down;
		// tearing it down keeps later configure calls from meeting a stale activity.
		prefs.get().onBackPressed();
		prefs.pause().stop().destroy();
	}

	/** Checks or unchecks the second seeded feed (CNN) and adds a custom feed through the menu. */
	private static void cnnAndCustomFeed(NewsFeedPreferencesActivity p, boolean cnn, String name, String url) {
		// Index 1 relies on the seeded feed order, with the feed the test checks for in second
		// place.
		ListView feeds = (ListView) p.findViewById(R.id.feedUrlList);
		((CheckBox) feeds.getChildAt(1).findViewById(R.id.newsFeedEnabled)).setChecked(cnn);
		shadowOf(p).clickMenuItem(R.id.add_custom_feed);
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.feedName)).setText(name);
		((EditText) add.findViewById(R.id.feedUrl)).setText(url);
		add.findViewById(R.id.btAdd).performClick();
	}

	@Test
	public void feedsLoadListReloadOnConfigAndShareThroughTheShortener() throws Exception {
		launch();
		LifeTodayActivity.switchPage(LifeTodayActivity.NEWS_PAGE);
		idle();
		// A feed that cannot be reached stops neither the others nor the service
		configure(p -> cnnAndCustomFeed(p, true, "Gone", "http://localhost/no-such-feed.rss"));
		// The custom feed points at a local path that nothing serves, so this wait also shows that
		// its failure does not hold up the other feeds.
		waitFor("both feeds", () -> news().contains("Summit ends with a climate pact"));
		String news = news();
		assertTrue(news, news.contains("Rivers rise after a week of rain\nGoogle Top Stories\n"));
		assertTrue(preview(R.id.newsPreview).contains("CNN World Summit ends with a climate pact"));

		// Unchecking CNN and adding the local custom feed reloads without CNN's items
		configure(p -> cnnAndCustomFeed(p, false, "Local Club", "http://localhost/club.rss"));
		waitFor("the custom feed", () -> news().contains("Club meeting moved to Thursday"));
		assertFalse(news().contains("Summit"));

		// The tweet and Facebook buttons of a row share the title with a short link
		ListView list = laidOut((ListView) activity.findViewById(R.id.newsList));
		// The row order is read from the list text rather than assumed, since the two feeds' items
		// may come in either order.
		int rivers = news().indexOf("Rivers") < news().indexOf("Club") ? 0 : 1;
		list.getChildAt(rivers).findViewById(R.id.tweet).performClick();
		waitFor("the tweet dialog", () -> ShadowDialog.getLatestDialog() instanceof ComposeTweetDialog);
		String tweet = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tweetText)).getText().toString();
		// The regex accepts any numeric short code, so the test does not pin the shortener's exact
		// output.
		assertTrue(tweet, tweet.matches("Rivers rise after a week of rain http://goo.gl/s\\d+"));
		ShadowDialog.getLatestDialog().dismiss();
		list.getChildAt(rivers).findViewById(R.id.post_on_fb).performClick();
		waitFor("the post dialog", () -> ShadowDialog.getLatestDialog() instanceof FacebookPostStatusDialog);
		assertEquals(activity.getString(R.string.share_link), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

		// With Google off, the unreachable feed finishes first, and the old news still goes
		configure(p -> ((CheckBox) ((ListView) p.findViewById(R.id.feedUrlList)).getChildAt(0).findViewById(R.id.newsFeedEnabled)).setChecked(false));
		// Waiting for the first feed's story to disappear shows the old items are cleared even
		// when the unreachable feed finishes first.
		waitFor("the news without Google's", () -> !news().contains("Rivers"));
		assertTrue(news().contains("Club meeting moved to Thursday"));

		// A row with no media link shows without a picture
		DBProvider.instance(activity).getNewsDatabase().insertNews("Local Club", "No picture today", "", "", "http://localhost/club", null);
		// An empty media link gives a row with no picture, and the broadcast makes the list
		// requery without running the service.
		activity.sendBroadcast(new android.content.Intent("com.bralalia.mylifetoday.news_updated"));
		idle();
		assertTrue(news().contains("No picture today"));
	}
}
