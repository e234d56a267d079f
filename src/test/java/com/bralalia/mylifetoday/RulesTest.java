/*
 * Unit-level checks of the helpers, parsers and databases that the pages and services use; most of
 * them run without launching the activity. Private service methods are reached by reflection and
 * fed hand-built JSON, XML or Facebook Response objects. Their effects are then read back from the
 * shared database singleton. The date helpers are checked against the current clock; Joda's fixed
 * clock is used once and always reset in a finally block, so later tests see real time.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

/** The rules, branches and error paths that the pages and services rest on. */
public class RulesTest extends AppTestCase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Gives a Unix time in seconds as a string, the form the Facebook date helper reads; for
	 * example, 90 gives the present second minus 90.
	 */
	private static String secondsAgo(long seconds) {
		return String.valueOf(System.currentTimeMillis() / 1000 - seconds);
	}

	@Test
	public void friendlyDates() {
		// 90 seconds rounds down to one minute, and 5400 seconds, an hour and a half, reads as 1
		// hour.
		assertEquals("1 minute ago", DateHelpers.facebookFriendlyDate(secondsAgo(90)));
		assertEquals("5 minutes ago", DateHelpers.facebookFriendlyDate(secondsAgo(300)));
		assertEquals("1 hour ago", DateHelpers.facebookFriendlyDate(secondsAgo(5400)));
		// The extra 60 seconds keeps the count off a day boundary, so a slow run still reads 3
		// days.
		assertEquals("3 days ago", DateHelpers.facebookFriendlyDate(secondsAgo(3 * 86400 + 60)));
		assertEquals("over a year ago", DateHelpers.facebookFriendlyDate(secondsAgo(366L * 86400)));
		// The LinkedIn helper takes milliseconds, and 7,300,000 ms is just over two hours.
		assertEquals("2 hours ago", DateHelpers.linkedInFriendlyDate(String.valueOf(System.currentTimeMillis() - 7300000)));

		SimpleDateFormat twitter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		// Up to a day the helper gives short forms such as 10m or 3h, and past that it gives a day
		// count; the extra minute again keeps each value off a boundary.
		assertEquals("10m", DateHelpers.twitterFriendlyDate(twitter.format(new Date(System.currentTimeMillis() - 600000))));
		assertEquals("3h", DateHelpers.twitterFriendlyDate(twitter.format(new Date(System.currentTimeMillis() - 3 * 3600000 - 60000))));
		assertEquals("2 days ago", DateHelpers.twitterFriendlyDate(twitter.format(new Date(System.currentTimeMillis() - 2 * 86400000 - 60000))));
		// Text that the pattern cannot parse gives null rather than throwing.
		assertNull(DateHelpers.twitterFriendlyDate("yesterday"));

		assertNotNull(DateHelpers.newsFriendlyDate("Tue, 10 Jun 2003 04:00:00 GMT"));
		// Only RFC 822 style dates parse; an ISO date gives null.
		assertNull(DateHelpers.newsFriendlyDate("2003-06-10"));

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 3);
		// Calendar months count from zero, hence the plus one in the month/day text with no year.
		String inThreeDays = (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
		day.add(Calendar.DAY_OF_YEAR, -5);
		// Going back five days from three days ahead gives two days ago, with a birth year
		// attached as a birthday would have.
		String twoDaysAgo = (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/1990";
		Calendar now = Calendar.getInstance();
		assertEquals(3, DateHelpers.numDaysToDate(inThreeDays));
		// A date that has passed this year counts to that date next year
		assertEquals(Days.daysBetween(LocalDate.now(), LocalDate.now().minusDays(2).plusYears(1)).getDays(), DateHelpers.numDaysToDate(twoDaysAgo));
		assertEquals(-1, DateHelpers.numDaysToDate(""));
		String today = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH);
		assertEquals(app().getString(R.string.today), DateHelpers.bdayFriendlyDate(app(), today));
		// 29 February in a year without one is 1 March
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2027, 1, 10, 12, 0).getMillis());
		try {
			assertEquals("Mar 01", DateHelpers.bdayFriendlyDate(app(), "2/29"));
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	public void newContentMarkersCompareLastUpdatedWithLastViewed() throws Exception {
		launch();
		// The MainPage sits three parents above the widget view in the layout.
		MainPage main = (MainPage) activity.findViewById(R.id.twitterWidget).getParent().getParent().getParent();
		ContentStatsDatabase stats = DBProvider.instance(activity).getContentStatsDatabase();
		String[] sources = { "Facebook", "Twitter", "Gmail", "News", "Bday", "Events", "LinkedIn" };
		for (int i = 0; i < sources.length; i++) {
			// Setter names are built from each source's name, so the seven sources get the
			// distinct stamps 1000 to 1006.
			ContentStatsDatabase.class.getMethod("set" + sources[i] + "LastUpdated", int.class).invoke(stats, 1000 + i);
		}
		for (int i = 0; i < sources.length; i++) {
			Method viewed = ContentStatsDatabase.class.getMethod("get" + sources[i] + "LastViewed");
			// Clearing last-viewed copies last-updated into it and leaves last-updated as it was,
			// as the next two assertions show.
			assertNotEquals(sources[i], 1000 + i, viewed.invoke(stats));
			ContentStatsDatabase.class.getMethod("clear" + sources[i] + "LastViewed").invoke(stats);
			assertEquals(sources[i], 1000 + i, viewed.invoke(stats));
			assertEquals(sources[i], 1000 + i, ContentStatsDatabase.class.getMethod("get" + sources[i] + "LastUpdated").invoke(stats));
		}

		stats.setTwitterLastUpdated(7);
		// With last-updated at 7 and last-viewed behind it, a nonzero argument shows the marker
		// and 0 hides it; once last-viewed matches last-updated, even 3 leaves the marker hidden.
		main.markTwitterContentStatus(3);
		View marker = activity.findViewById(R.id.twitterNewContentImage);
		assertEquals(View.VISIBLE, marker.getVisibility());
		main.markTwitterContentStatus(0);
		assertEquals(View.GONE, marker.getVisibility());
		stats.clearTwitterLastViewed();
		main.markTwitterContentStatus(3);
		assertEquals(View.GONE, marker.getVisibility());
	}

	@Test
	public void rssHandlerKeepsChannelAndItemFieldsApartAndJoinsSplitText() throws Exception {
		// The feed puts a thumbnail and a title outside any item, splits item text with an entity
		// and a CDATA block, and uses the media namespace, to test how the handler tracks where it
		// is.
		String rss = "<rss xmlns:media='http://search.yahoo.com/mrss/'><channel><title>Channel</title><link>http://c/</link>"
				+ "<media:thumbnail url='http://c/early.png'/>"
				+ "<item><title>Fish &amp; chips</title><link>http://c/1</link><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
				+ "<description>First</description><media:thumbnail url='http://c/1.png'/></item>"
				+ "<title>stray</title>"
				+ "<item><title>Second</title><description><![CDATA[<img src='x'>]]> more</description></item></channel></rss>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes media:thumbnail arrive with its namespace URI and local name,
		// which the handler needs in order to pick up thumbnails.
		factory.setNamespaceAware(true);
		RssHandler handler = new RssHandler();
		factory.newSAXParser().parse(new InputSource(new StringReader(rss)), handler);
		RssFeed feed = handler.getResult();
		assertEquals("Channel", feed.getTitle());
		assertEquals(2, feed.getRssItems().size());
		RssItem first = feed.getRssItems().get(0);
		// The entity splits the title across several characters() calls, which the handler joins
		// into one string.
		assertEquals("Fish & chips", first.getTitle());
		assertEquals("http://c/1", first.getLink());
		assertEquals("Tue, 10 Jun 2003 04:00:00 GMT", first.getPubDate());
		assertEquals("http://c/1.png", first.getMediaLink());
		// Each item keeps a reference back to the feed that holds it.
		assertSame(feed, first.getFeed());
		RssItem second = feed.getRssItems().get(1);
		assertEquals("Second", second.getTitle());
		// The CDATA block and the text after it are joined into one description.
		assertEquals("<img src='x'> more", second.getDescription());
		// Neither the channel-level thumbnail nor the first item's thumbnail carries over into the
		// second item.
		assertNull(second.getMediaLink());
	}

	@Test
	public void newsMediaLinkComesFromTheDescriptionsImage() throws Exception {
		Service service = Robolectric.buildService(NewsFeedService.class).get();
		// DownloadNewsTask is a non-static inner class, so its constructor takes the enclosing
		// service.
		Class<?> task = Class.forName(NewsFeedService.class.getName() + "$DownloadNewsTask");
		Constructor<?> make = task.getDeclaredConstructor(NewsFeedService.class);
		make.setAccessible(true);
		Object download = make.newInstance(service);
		Method parse = task.getDeclaredMethod("parseMediaLink", String.class);
		parse.setAccessible(true);
		assertEquals("http://a/x.png", parse.invoke(download, "Text <img src='http://a/x.png' height='80'> more"));
		assertEquals("http://b/y.png", parse.invoke(download, "<img src=\"http://b/y.png\" alt=\"\">"));
		assertEquals("http://d/w.png", parse.invoke(download, "<img src=\"http://d/w.png\"> It's here"));
		// A protocol-relative source gains an http: prefix.
		assertEquals("http://cdn/z.png", parse.invoke(download, "<img src=\"//cdn/z.png\">"));
		// A 1-by-1 image gives an empty link, as do an image with no src, plain text and null.
		assertEquals("", parse.invoke(download, "<img src=\"http://t/pixel.gif\" height=\"1\" width=\"1\">"));
		assertEquals("", parse.invoke(download, "<img alt='no source'>"));
		assertEquals("", parse.invoke(download, "No picture"));
		// The cast passes null as the single argument rather than as a null varargs array.
		assertEquals("", parse.invoke(download, (Object) null));
	}

	/** A FacebookDataService as Android hands it out, ready for the responses of its requests. */
	private static FacebookDataService facebookService() throws Exception {
		FacebookDataService service = Robolectric.buildService(FacebookDataService.class).get();
		// get() without create() skips onCreate, so mContext and mPrefs are set here by hand
		// before the response handlers use them.
		for (String[] field : new String[][] { { "mContext", null }, { "mPrefs", null } }) {
			Field f = FacebookDataService.class.getDeclaredField(field[0]);
			f.setAccessible(true);
			f.set(service, field[0].equals("mContext") ? app() : PreferenceManager.getDefaultSharedPreferences(app()));
		}
		return service;
	}

	private static Response response(JSONObject body) throws Exception {
		Constructor<Response> make = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class, String.class, GraphObject.class, boolean.class);
		make.setAccessible(true);
		// The private constructor builds a Response with no request or connection, carrying the
		// JSON as both the raw body and the graph object; false marks it as not from the cache.
		return make.newInstance(null, null, body.toString(), GraphObject.Factory.create(body), false);
	}

	private static JSONObject resultSet(String name, JSONArray rows) throws Exception {
		// Builds one named result of an FQL multi-query, the shape processFeedResponse reads.
		return new JSONObject().put("name", name).put("fql_result_set", rows);
	}

	@Test
	public void facebookFeedAndFriendParsing() throws Exception {
		FacebookDataService service = facebookService();
		Method feed = FacebookDataService.class.getDeclaredMethod("processFeedResponse", Response.class);
		feed.setAccessible(true);
		JSONArray posts = new JSONArray()
				.put(new JSONObject().put("post_id", "1_1").put("actor_id", "1").put("message", " Hi ").put("created_time", "100")
						.put("likes", new JSONObject().put("count", 4)).put("comments", new JSONObject().put("count", 2))
						.put("attachment", new JSONObject().put("name", "Name").put("caption", "").put("description", "Desc")
								.put("media", new JSONArray().put(new JSONObject().put("src", "http://p/a_s.jpg").put("photo", new JSONObject())))))
				.put(new JSONObject().put("post_id", "2_1").put("actor_id", "2")
						.put("attachment", new JSONObject().put("caption", "Cap")));
		JSONArray names = new JSONArray().put(new JSONObject().put("uid", "1").put("name", "Ann")).put(new JSONObject().put("name", "No uid"));
		// query1 holds the posts and query2 the names matched to each post's actor_id; the name
		// row with no uid does not stop the parse.
		feed.invoke(service, response(new JSONObject().put("data", new JSONArray().put(resultSet("query1", posts)).put(resultSet("query2", names)))));

		Cursor c = DBProvider.instance(app()).getFacebookDatabase().getFeeds();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Ann", c.getString(FacebookFeedsDatabase.FB_FROM_NAME_COLUMN));
		assertEquals("Hi", c.getString(FacebookFeedsDatabase.FB_FEED_MESSAGE_COLUMN));
		// A non-empty attachment name and description are joined with <br>, and the empty caption
		// is dropped.
		assertEquals("Name<br>Desc", c.getString(FacebookFeedsDatabase.FB_FEED_CAPTION_COLUMN));
		assertEquals("http://p/a_s.jpg", c.getString(FacebookFeedsDatabase.FB_FEED_PICTURE_COLUMN));
		// The link comes from the picture URL by replacing _s with _n.
		assertEquals("http://p/a_n.jpg", c.getString(FacebookFeedsDatabase.FB_FEED_LINK_COLUMN));
		assertEquals(4, c.getInt(FacebookFeedsDatabase.FB_FEED_LIKE_COUNT_COLUMN));
		assertEquals(2, c.getInt(FacebookFeedsDatabase.FB_FEED_COMMENT_COUNT_COLUMN));
		c.moveToNext();
		assertEquals("Cap", c.getString(FacebookFeedsDatabase.FB_FEED_CAPTION_COLUMN));
		c.close();
		// The last-updated stamp is the hash code of the first post's id.
		assertEquals("1_1".hashCode(), DBProvider.instance(app()).getContentStatsDatabase().getFacebookLastUpdated());

		// Only the two result sets of the multi-query are read
		feed.invoke(service, response(new JSONObject().put("data", new JSONArray().put(resultSet("query1", new JSONArray())))));
		// The response with one result set changed nothing, so the two rows from the earlier call
		// remain.
		assertEquals(2, DBProvider.instance(app()).getFacebookDatabase().getFeeds().getCount());
		// An error response, with no graph object, leaves the feeds and friends as they are
		Constructor<Response> error = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class, FacebookRequestError.class);
		error.setAccessible(true);
		// An error-only Response has no graph object, and both processors return without touching
		// the stored rows.
		Response failed = error.newInstance(null, null, new FacebookRequestError(190, "OAuthException", "expired"));
		feed.invoke(service, failed);
		service.processFriendResponse(failed);
		assertEquals(2, DBProvider.instance(app()).getFacebookDatabase().getFeeds().getCount());

		// A friend without a birthday is kept with an empty one
		service.processFriendResponse(response(new JSONObject().put("data", new JSONArray()
				.put(new JSONObject().put("id", "7").put("name", "Bo").put("birthday", "01/02/1990"))
				.put(new JSONObject().put("id", "8").put("name", "Cy")))));
		c = DBProvider.instance(app()).getFriendsDatabase().getFriends();
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Cy", c.getString(FriendsDatabase.FRIEND_NAME_COLUMN));
		assertEquals("", c.getString(FriendsDatabase.FRIEND_BDAY_COLUMN));
		c.close();
		// Processing friends also records a fetch time under friend_fetch_stamp.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("friend_fetch_stamp", 0) > 0);
	}

	@Test
	public void linkedInUpdateKinds() throws Exception {
		LinkedInDataService service = Robolectric.buildService(LinkedInDataService.class).get();
		Field context = LinkedInDataService.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(service, app());
		Method handle = LinkedInDataService.class.getDeclaredMethod("handleLinkedInJson", String.class, boolean.class);
		handle.setAccessible(true);
		// Lenient JSON with unquoted keys and single quotes, holding five updates of different
		// kinds.
		String json = "{values:["
				+ "{updateKey:'K1',updateType:'JGRP',timestamp:'1',updateContent:{person:{firstName:'',lastName:'Lee',memberGroups:{values:[{name:'A'},{name:'B'}]}}}},"
				+ "{updateKey:'K2',updateType:'STAT',timestamp:'2',isLikable:false,isCommentable:false,updateContent:{person:{firstName:'Al',lastName:'Bo',currentStatus:'Hi'}}},"
				+ "{updateKey:'K3',updateType:'CONN',timestamp:'3',updateContent:{person:{firstName:'Cy'}}},"
				+ "{updateKey:'K4',updateType:'QSTN',timestamp:'4'},"
				+ "{updateKey:'K5',updateType:'NCON',timestamp:'5',updateContent:{person:{firstName:'Di',lastName:''}}}]}";
		handle.invoke(service, json, false);
		Cursor c = DBProvider.instance(app()).getLinkedInDatabase().getFeeds();
		StringBuilder stored = new StringBuilder();
		while (c.moveToNext()) {
			stored.append(c.getString(LinkedInDatabase.SCREEN_NAME_COLUMN)).append('|').append(c.getString(LinkedInDatabase.FEED_TEXT_COLUMN))
					.append('|').append(c.getInt(LinkedInDatabase.FEED_NUM_LIKES)).append('\n');
		}
		c.close();
		// The broken CONN update and the QSTN kind store nothing, and the others still go in
		assertEquals("|Lee has joined the groups A,B|0\nAl Bo|Hi|0\n|Di is a new connection|0\n", stored.toString());
		Field last = LinkedInDataService.class.getDeclaredField("mLastFeedId");
		last.setAccessible(true);
		// The last feed id is taken from the first update's key.
		assertEquals("K1", last.get(service));
	}

	@Test
	public void contentAndNewsFeedConfiguration() {
		ContentConfigDatabase content = new ContentConfigDatabase(app());
		assertTrue(content.isContentEnabled(ContentConfigDatabase.CONTENT_ID_MAIL));
		content.disableContentItem(ContentConfigDatabase.CONTENT_ID_MAIL);
		assertFalse(content.isContentEnabled(ContentConfigDatabase.CONTENT_ID_MAIL));
		assertTrue(content.isContentEnabled(ContentConfigDatabase.CONTENT_ID_NEWS));
		content.enableContentItem(ContentConfigDatabase.CONTENT_ID_MAIL);
		assertTrue(content.isContentEnabled(ContentConfigDatabase.CONTENT_ID_MAIL));
		content.close();

		NewsFeedConfigDatabase feeds = new NewsFeedConfigDatabase(app());
		// The counts trace these rows: enabling the disabled feed raises the enabled count from 2
		// to 3, and deleting it leaves four feeds.
		feeds.insertFeed("Again", "http://rss.cnn.com/rss/edition_world.rss", true);
		feeds.insertFeed("Off", "http://off/rss", false);
		Cursor enabled = feeds.getEnabledFeedUrls();
		assertEquals(2, enabled.getCount());
		enabled.close();
		Cursor all = feeds.getFeeds();
		all.moveToLast();
		// The disabled feed was inserted last, so it is the last row, and its row id drives the
		// update and the delete.
		int off = all.getInt(NewsFeedConfigDatabase.FEED_ROWID_COLUMN);
		all.close();
		feeds.updateFeedStatus(off, true);
		enabled = feeds.getEnabledFeedUrls();
		assertEquals(3, enabled.getCount());
		enabled.close();
		feeds.deleteFeed(off);
		all = feeds.getFeeds();
		assertEquals(4, all.getCount());
		all.close();
		feeds.close();
	}

	@Test
	public void tweetFlagsFollowTheTweetId() {
		TweetsDatabase tweets = new TweetsDatabase(app());
		// The tweet id, not the row position, picks the row: tweet 12's retweet flag becomes 1 and
		// tweet 11's favorite flag becomes 0.
		tweets.insertTweet("11", "a", "", "one", "", "", false, true);
		tweets.insertTweet("12", "b", "", "two", "", "", false, false);
		tweets.updateRetweetStatus("12", true);
		tweets.updateFavoriteStatus("11", false);
		Cursor c = tweets.getTweets();
		c.moveToFirst();
		assertEquals(0, c.getInt(TweetsDatabase.TWEET_RETWEETED_COLUMN));
		assertEquals(0, c.getInt(TweetsDatabase.TWEET_FAVS_COLUMN));
		c.moveToNext();
		assertEquals(1, c.getInt(TweetsDatabase.TWEET_RETWEETED_COLUMN));
		assertEquals(0, c.getInt(TweetsDatabase.TWEET_FAVS_COLUMN));
		c.close();
		tweets.close();
	}

	@Test
	public void photoSampleSizeFollowsTheShorterSide() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The expected sizes follow the shorter side over the 100-pixel target: 400 over 100 gives
		// 4, 300 over 100 gives 3, and 60, already under the target, gives 1.
		options.outWidth = 800;
		options.outHeight = 400;
		assertEquals(4, FacebookPostPhotoDialog.calculateInSampleSize(options, 100, 100));
		options.outWidth = 300;
		options.outHeight = 900;
		assertEquals(3, FacebookPostPhotoDialog.calculateInSampleSize(options, 100, 100));
		options.outWidth = 90;
		options.outHeight = 60;
		assertEquals(1, FacebookPostPhotoDialog.calculateInSampleSize(options, 100, 100));
	}
}
