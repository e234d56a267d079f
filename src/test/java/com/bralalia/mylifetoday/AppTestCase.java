/*
 * Base class for app tests on Robolectric, run by AndroidHost's runner. Before each test it clears
 * static state that would carry one test's context or page into the next, then sets up the host.
 * After each test it waits for the app's threads and takes the activity down. Tests call launch()
 * first, which fills controller and activity; the helpers then read text, wait for conditions,
 * follow sign-in redirects and lay lists out so their rows exist.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidHost;

/** Launches the app as Android would, with the services replacement and the device stand-ins. */
@RunWith(AndroidHost.Runner.class)
public abstract class AppTestCase {

	protected ActivityController<LifeTodayActivity> controller;
	protected LifeTodayActivity activity;

	@Before
	public void setUpHost() throws Exception {
		// Each test is a new process: DBProvider and the Facebook SDK's Session keep the first context
		// they were given, and the activity keeps its page index in a static field.
		setStatic(DBProvider.class, "mDBProvider", null);
		setStatic(com.facebook.Session.class, "staticContext", null);
		setStatic(com.facebook.Session.class, "activeSession", null);
		setStatic(LifeTodayActivity.class, "mCurrentPageIndex", 0);
		AndroidHost.setUp();
	}

	/**
	 * Uses reflection because the fields are private; a null target works only because every field
	 * set here is static.
	 */
	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@After
	public void tearDownApp() throws Exception {
		// The app's delayed refreshes end here, not in the next test's process
		assertTrue("the app's threads still run", AndroidHost.awaitAppThreads(15000));
		// controller is still null when a test never called launch().
		if (controller != null) {
			// Goes through pause, stop and destroy in that order, as Android would, so the cleanup
			// code in those callbacks runs.
			controller.pause().stop().destroy();
		}
	}

	protected LifeTodayActivity launch() throws Exception {
		// setup() takes the activity through creation up to a resumed, visible state.
		controller = Robolectric.buildActivity(LifeTodayActivity.class).setup();
		activity = controller.get();
		AndroidHost.settle();
		return activity;
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// A timeout after 15 s becomes a failure that names what was awaited, for example "timed
		// out waiting for the feed".
		assertTrue("timed out waiting for " + what, AndroidHost.waitFor(condition, 15000));
	}

	/** The text of every TextView below the view, one line each, with no-break spaces as plain ones. */
	protected static String textOf(View view) {
		if (view instanceof TextView) {
			// Every TextView ends with "\n", so a row holding a name and a date reads "Ana\n3 days
			// ago\n"; no-break spaces become plain ones so that contains() matches ordinary
			// spaces.
			return ((TextView) view).getText().toString().replace('\u00a0', ' ') + "\n";
		}
		StringBuilder text = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup adds nothing.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text.append(textOf(group.getChildAt(i)));
			}
		}
		return text.toString();
	}

	protected String preview(int id) {
		return textOf(activity.findViewById(id));
	}

	/** Plays the browser on a sign-in page stand-in: fetches the page and follows its redirect into the web view's client. */
	protected static void followSignInRedirect(WebView webView) throws Exception {
		ShadowWebView shadow = shadowOf(webView);
		waitFor("the sign-in page", () -> shadow.getLastLoadedUrl() != null);
		// Fetches the page itself with redirects turned off, so that the 302 status and its
		// Location header can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Hands the Location to the web view's own client as if the web view were following it,
		// which runs the app's callback handling.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
	}

	/** The rows of a list, laid out as the screen would lay them out. */
	protected static ListView laidOut(ListView list) {
		// A ListView creates its child rows only during layout; a fixed 480 by 4000 area gives
		// room for every row these tests use, so getChildAt(i) matches adapter position i.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	protected static void idle() {
		// Runs every task queued on the main looper before returning.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
