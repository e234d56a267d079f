/*
 * Exercises the main page and its menus. Widgets open their pager page and clear the new-content
 * marker, Back returns to page 0, and a long-press hides a source. Swipes wrap past either end,
 * and the options menu starts a refresh or opens a screen. The settings screen is checked for its
 * keys and defaults, and the content-config screen for adding or removing a source's page and
 * widget. The pager and the stats database are looked up again on every call, so they always
 * belong to the activity that the last launch made.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.EditTextPreference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainPageTest extends AppTestCase {

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.viewPager);
	}

	private ContentStatsDatabase stats() {
		return DBProvider.instance(activity).getContentStatsDatabase();
	}

	@Test
	public void widgetTapOpensItsPageAndClearsItsMarkerBackReturnsLongPressHides() throws Exception {
		launch();
		// A fresh launch shows the news marker, because its last-updated stamp is not yet matched
		// by its last-viewed one.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.newsNewContentImage).getVisibility());
		activity.findViewById(R.id.newsWidget).performClick();
		idle();
		// Under the default source order, the news widget lands on pager index 4.
		assertEquals(4, pager().getCurrentItem());
		// Opening the page copies last-updated into last-viewed, and that equality is what hides
		// the marker.
		assertEquals(stats().getNewsLastUpdated(), stats().getNewsLastViewed());
		assertEquals(View.GONE, activity.findViewById(R.id.newsNewContentImage).getVisibility());
		activity.onBackPressed();
		assertEquals(0, pager().getCurrentItem());

		// A widget of a source that is not signed in starts its sign-in
		activity.findViewById(R.id.twitterWidget).performClick();
		// Twitter is not signed in after launch, so the tap starts its OAuth activity instead of
		// switching pages.
		assertEquals(TwitterOAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.eventsWidget).performLongClick();
		AlertDialog hide = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the long-press dialog disables the source, so a later switch to its page
		// finds no page and the pager stays at 0.
		hide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.eventsWidget).getVisibility());
		LifeTodayActivity.switchPage(LifeTodayActivity.EVENTS_PAGE);
		assertEquals(0, pager().getCurrentItem());
	}

	/** A quick horizontal swipe, as the pager's touch listener sees it. */
	private void swipe(float fromX, float toX) {
		// All three events share one down time and are 20 ms apart, so the gesture is quick enough
		// to count as a fling rather than a slow drag.
		long now = SystemClock.uptimeMillis();
		View.OnTouchListener listener = shadowOf(pager()).getOnTouchListener();
		// The listener is called directly rather than through touch dispatch, so only the pager's
		// own swipe handling sees the events.
		listener.onTouch(pager(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		listener.onTouch(pager(), MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		listener.onTouch(pager(), MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	@Test
	public void flingPastEitherEndWrapsAround() throws Exception {
		launch();
		int last = pager().getAdapter().getCount() - 1;
		// A rightward swipe on page 0 has no page before it, so it wraps to the last page; the
		// leftward swipe from there wraps back to 0.
		swipe(20, 400);
		assertEquals(last, pager().getCurrentItem());
		swipe(400, 20);
		assertEquals(0, pager().getCurrentItem());
	}

	@Test
	public void optionsMenuRefreshesOrSaysOfflineAndOpensSettingsHelpAndAbout() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// With a network present, refresh starts a service instead of showing a toast.
		assertNotNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService());

		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(LifeTodayPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.help);
		HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.help_contents), shadowOf(help).getTitle().toString());
		assertTrue(textOf(help.getWindow().getDecorView()).contains("Long-press a widget to hide it"));

		shadowOf(activity).clickMenuItem(R.id.about);
		String about = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(about, about.contains("version 1.0"));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline, so refresh only shows
		// the no-internet toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsHoldEveryKeyWithItsDefaultAndChangesReact() throws Exception {
		launch();
		PreferenceActivity settings = Robolectric.buildActivity(LifeTodayPreferencesActivity.class).setup().get();
		// Each pair is a key and its expected default text; the two credential keys have no
		// default, so their text is null.
		String[][] keys = { { "tweet_count", "20" }, { "facebook_feed_count", "20" }, { "linkedin_feed_count", "20" },
				{ "unread_gmails_for_days", "2" }, { "upcoming_event_days", "7" }, { "upcoming_bday_days", "10" },
				{ "gmail_username", null }, { "gmail_password", null } };
		for (String[] key : keys) {
			EditTextPreference preference = (EditTextPreference) settings.findPreference(key[0]);
			assertEquals(key[0], key[1], preference.getText());
		}
		assertEquals(ContentConfigPreferencesActivity.class.getName(), settings.findPreference("content_config").getIntent().getComponent().getClassName());
		assertEquals(NewsFeedPreferencesActivity.class.getName(), settings.findPreference("news_feed_config").getIntent().getComponent().getClassName());

		// A nonzero stamp is planted so that the change to the birthday window can be seen
		// resetting it to 0.
		prefs().edit().putLong("friend_fetch_stamp", 5).commit();
		((EditTextPreference) settings.findPreference("upcoming_bday_days")).setText("30");
		assertEquals(0, prefs().getLong("friend_fetch_stamp", -1));
		// A longer events window brings the review 400 hours ahead into the preview
		((EditTextPreference) settings.findPreference("upcoming_event_days")).setText("30");
		// 400 hours is about 16.7 days, which is past the default 7-day window but inside the new
		// 30-day one.
		waitFor("the review", () -> preview(R.id.eventsPreview).contains("Quarterly review"));
	}

	@Test
	public void contentConfigShowsAndHidesASourceOnPagerAndMainPage() throws Exception {
		launch();
		ContentConfigPreferencesActivity config = Robolectric.buildActivity(ContentConfigPreferencesActivity.class).setup().get();
		ListView sources = laidOut((ListView) config.findViewById(R.id.contentList));
		// news starts at the row count, an index no row has, so if no row matches, getChildAt
		// returns null and the test fails there instead of unchecking another source.
		int news = textOf(sources).split("\n").length;
		for (int i = 0; i < sources.getChildCount(); i++) {
			if (textOf(sources.getChildAt(i)).startsWith(ContentConfigDatabase.CONTENT_NEWS)) {
				news = i;
			}
		}
		int pages = pager().getAdapter().getCount();
		((CheckBox) sources.getChildAt(news).findViewById(R.id.contentEnabled)).setChecked(false);
		idle();
		// Unchecking one source drops exactly one pager page and hides its widget; checking it
		// again restores both.
		assertEquals(pages - 1, pager().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.newsWidget).getVisibility());
		((CheckBox) sources.getChildAt(news).findViewById(R.id.contentEnabled)).setChecked(true);
		idle();
		assertEquals(pages, pager().getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.newsWidget).getVisibility());
	}
}
