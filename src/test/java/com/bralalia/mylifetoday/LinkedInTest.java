/*
 * Walks the LinkedIn source from sign-in to sign-out. The main-page widget starts the OAuth
 * activity for a result, and a refused redirect cancels it. A second run with a verifier finishes
 * OK, and its result intent is handed back to the main activity, which loads updates into the page
 * and the preview. The test then shares through the title's compose dialog and disables the
 * source, checking that the stored token, the cached feeds and the widget all go. The steps must
 * stay in this order because each one relies on the sign-in state the previous step left.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LinkedInTest extends AppTestCase {

	@Test
	public void signInFillsPageAndPreviewShareShowsAfterRefreshAndDisablingSignsOut() throws Exception {
		launch();
		activity.findViewById(R.id.linkedInWidget).performClick();
		// Tapping the widget starts the OAuth activity for a result, and that one intent is reused
		// to build both sign-in attempts below.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// A refused sign-in comes back with no verifier and ends the sign-in with a cancel
		LinkedInOAuthActivity refused = Robolectric.buildActivity(LinkedInOAuthActivity.class, signIn.intent).setup().get();
		WebView page = (WebView) refused.findViewById(R.id.linkedin_webview);
		waitFor("the sign-in page", () -> shadowOf(page).getLastLoadedUrl() != null);
		// Hands the web view client the callback-scheme URL directly, as the page's redirect
		// would, carrying a refusal instead of a verifier.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "oauth://linkedin?oauth_problem=user_refused");
		waitFor("the cancel", refused::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

		LinkedInOAuthActivity oauth = Robolectric.buildActivity(LinkedInOAuthActivity.class, signIn.intent).setup().get();
		// This time the redirect carries a verifier, and the activity only finishes once the token
		// pair has come back, so the test waits on isFinishing.
		followSignInRedirect((WebView) oauth.findViewById(R.id.linkedin_webview));
		waitFor("the token pair", oauth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		// The two activities run separately under Robolectric, so the OAuth result is delivered to
		// the main activity by hand.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		waitFor("the updates", () -> preview(R.id.linkedInPreview).contains("Hiring two engineers this month"));

		// The page lists every kind the app reads (the APPS update is skipped), with the counts of a status
		ListView list = laidOut((ListView) activity.findViewById(R.id.linkedInList));
		// Five rows remain from the served updates once the skipped kind is left out.
		assertEquals(5, list.getAdapter().getCount());
		String status = textOf(list.getChildAt(0));
		assertTrue(status, status.contains("Dana Lee Hiring two engineers this month\n30 minutes ago") && status.contains("3 likes 1 comments"));
		assertTrue(textOf(list.getChildAt(1)).contains("Eli Park is now connected to Fay Ng, Designer"));
		assertTrue(textOf(list.getChildAt(3)).contains("Hana Ito joined the group Android Developers"));

		// A share from the page's title reaches the replacement and shows after the refresh
		activity.findViewById(R.id.linkedInTitleShare).performClick();
		LinkedInComposeArticleDialog share = (LinkedInComposeArticleDialog) ShadowDialog.getLatestDialog();
		((EditText) share.findViewById(R.id.shareText)).setText("Ship it & smile");
		share.findViewById(R.id.shareButton).performClick();
		waitFor("the share", () -> preview(R.id.linkedInPreview).contains("Me Today Ship it & smile"));

		new ContentConfigDatabase(activity).disableContentItem(ContentConfigDatabase.CONTENT_ID_LINKEDIN);
		idle();
		assertNull(prefs().getString("linkedin_access_token", null));
		assertEquals(0, DBProvider.instance(activity).getLinkedInDatabase().getFeeds().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.linkedInWidget).getVisibility());
	}
}
