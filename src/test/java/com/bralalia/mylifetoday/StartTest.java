/*
 * Launches the app and checks that launching adds one java.util.TimerThread, that the title, ad
 * view, pager and the news, events, Twitter and Gmail previews show, and that the overlay dialog
 * closes after ten seconds of main-looper time. Destroying the activity must then bring the
 * timer-thread count back to where it began.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.google.ads.AdView;

public class StartTest extends AppTestCase {

	private static long refreshTimers() {
		// TimerThread is not a public class, so threads are matched by class name. The count is
		// taken before launch and compared afterwards, so timers left by other tests don't change
		// the result.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	@Test
	public void startShowsTitleAdPagerMainPageAndOverlayThatClosesAfterTenSeconds() throws Exception {
		long timers = refreshTimers();
		launch();
		assertEquals(timers + 1, refreshTimers());
		assertNotNull(activity.findViewById(R.id.lifeTodayTitleText));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertNotNull(activity.findViewById(R.id.viewPager));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.newsWidget).getVisibility());
		assertTrue(preview(R.id.newsPreview).contains("Rivers rise after a week of rain"));
		assertTrue(preview(R.id.eventsPreview).contains("Team meeting"));
		assertTrue(preview(R.id.tweetPreview).contains(activity.getString(R.string.signin_twitter)));
		assertTrue(preview(R.id.emailPreview).contains(activity.getString(R.string.configure_gmail_prefs)));

		MainPageOverlay overlay = (MainPageOverlay) ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(overlay.isShowing());

		// The periodic refresh ends with the activity
		controller.pause().stop().destroy();
		controller = null;
		waitFor("the refresh timer to end", () -> refreshTimers() == timers);
	}
}
