/*
 * Runs one long path through the Facebook features in order, with each step using the state the
 * one before it left. The path covers sign-in, the extra publish-permission login, reading the
 * feed, liking, commenting, posting a status and photos, a failed photo, liking the app, birthdays
 * and sign-out. answerLogin plays both the login page and Android's result delivery: it runs the
 * SDK's LoginActivity on the login intent, follows its web dialog's redirect and hands the login's
 * result back to the app's activity. Rows are found by their text rather than their position,
 * because the order of posts changes as new ones arrive.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTestCase {

	/**
	 * Searches depth-first and returns the first WebView under the view, or null.
	 */
	private static WebView webViewIn(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Only a dialog that is still showing counts, so earlier, dismissed web dialogs are skipped.
	 */
	private static WebDialog webDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof WebDialog && dialog.isShowing()) {
				return (WebDialog) dialog;
			}
		}
		return null;
	}

	private void signIn() throws Exception {
		activity.findViewById(R.id.facebookWidget).performClick();
		// The tap starts the login activity for a result, and answerLogin completes it.
		answerLogin(shadowOf(activity).getNextStartedActivityForResult());
		waitFor("the feed", () -> preview(R.id.facebookPreview).contains("Back from the mountains!"));
	}

	/** Completes the SDK's login as Facebook's login page would, and hands its result to the app. */
	private void answerLogin(ShadowActivity.IntentForResult login) throws Exception {
		ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, login.intent);
		// Started for a result, the login activity knows its caller, as on Android
		shadowOf(loginController.get()).setCallingPackage(activity.getPackageName());
		LoginActivity loginActivity = loginController.setup().get();
		waitFor("the login dialog", () -> webDialog() != null);
		followSignInRedirect(webViewIn(webDialog().getWindow().getDecorView()));
		// The login activity finishes once the redirect has given it its result.
		waitFor("the login result", loginActivity::isFinishing);
		// Delivers the login's result code and intent to the app's activity, as Android would
		// after the login finishes.
		shadowOf(activity).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
	}

	private ListView posts() {
		return laidOut((ListView) activity.findViewById(R.id.facebookList));
	}

	/** The row of the post whose text holds the words. */
	private View row(String words) {
		// posts() lays the list out anew on each call, so the rows reflect the latest refresh.
		ListView list = posts();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textOf(list.getChildAt(i)).contains(words)) {
				return list.getChildAt(i);
			}
		}
		// The failure message holds the whole list's text, to show what the list held instead.
		throw new AssertionError("no post with " + words + " in " + textOf(list));
	}

	private void refresh() throws Exception {
		// Acts as if the refresh item had been chosen in the options menu.
		shadowOf(activity).clickMenuItem(R.id.refresh);
	}

	@Test
	public void signInFeedLikeCommentStatusPhotoBirthdaysAndSignOut() throws Exception {
		launch();
		signIn();
		assertTrue(Session.getActiveSession().isOpened());
		assertNotNull(prefs().getString("facebook_access_token", null));
		// The publish permissions that the app asks for after sign-in reach the session
		ShadowActivity.IntentForResult[] reauthorize = new ShadowActivity.IntentForResult[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final variables.
		waitFor("the permission login", () -> (reauthorize[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		answerLogin(reauthorize[0]);
		waitFor("the publish permission", () -> Session.getActiveSession().getPermissions().contains("publish_actions"));
		activity.findViewById(R.id.facebookWidget).performClick();
		// The refresh that the new permissions start ends before the like opens the session from the cache again
		stubs.AndroidHost.settle();

		String photo = textOf(row("Look at this"));
		// "Harbour at dusk\nTaken yesterday" requires two TextViews in that order, because textOf
		// ends each one with a newline.
		assertTrue(photo, photo.contains("Harbour at dusk\nTaken yesterday") && photo.contains("5 hours ago"));
		String text = textOf(row("Back from the mountains!"));
		// The two counts are only checked to appear somewhere in the row's text.
		assertTrue(text, text.contains("4") && text.contains("1"));

		// Like and comment reach the replacement and show in the counts after the refresh the like starts
		assertEquals("Likes: 2 Comments: 0\n", textOf(row("Good read").findViewById(R.id.likesAndComments)));
		int toasts = ShadowToast.shownToastCount();
		row("Good read").findViewById(R.id.like).performClick();
		// The like's request runs off the UI thread: its answer comes only after the tap returns
		assertEquals(toasts, ShadowToast.shownToastCount());
		row("Good read").findViewById(R.id.comment).performClick();
		FacebookPostCommentDialog comment = (FacebookPostCommentDialog) ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.facebookComment)).setText("Thanks for sharing");
		comment.findViewById(R.id.postButton).performClick();
		waitFor("the new counts", () -> textOf(row("Good read").findViewById(R.id.likesAndComments)).equals("Likes: 3 Comments: 1\n"));
		// No further login was started, so liking and commenting needed no new permissions.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A status reaches the replacement and shows first after the refresh it starts
		activity.findViewById(R.id.facebookTitleUpdateStatus).performClick();
		FacebookPostStatusDialog status = (FacebookPostStatusDialog) ShadowDialog.getLatestDialog();
		((EditText) status.findViewById(R.id.facebookStatusText)).setText("Out for a walk");
		status.findViewById(R.id.postButton).performClick();
		waitFor("the status", () -> preview(R.id.facebookPreview).startsWith("Me Today Out for a walk"));

		// A photo picked in the gallery opens the photo dialog with its preview and reaches the replacement
		activity.findViewById(R.id.facebookTitlePhotoPost).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The photo button starts a gallery pick for a result, and the test answers with a content
		// URI.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/photo.png")));
		FacebookPostPhotoDialog upload = (FacebookPostPhotoDialog) ShadowDialog.getLatestDialog();
		// The dialog has already decoded the picked URI into its preview.
		assertNotNull(((ImageView) upload.findViewById(R.id.facebookPhoto)).getDrawable());
		((EditText) upload.findViewById(R.id.facebookCaption)).setText("Our garden");
		upload.findViewById(R.id.postButton).performClick();
		waitFor("the photo post", () -> preview(R.id.facebookPreview).startsWith("Me Today Our garden"));

		// A picked file that is no picture is not posted, and the user is told
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity.findViewById(R.id.facebookTitlePhotoPost).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/hosts")));
		// The dialog is the one opened for the failed pick; its post ends in the error toast
		// awaited next.
		ShadowDialog.getLatestDialog().findViewById(R.id.postButton).performClick();
		waitFor("the photo failure", () -> activity.getString(R.string.fb_post_error).equals(ShadowToast.getTextOfLatestToast()));

		// Liking the app from the title bar posts its message to the feed
		activity.findViewById(R.id.lifeTodayTitleText).performClick();
		LikeAppDialog like = (LikeAppDialog) ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) like.findViewById(R.id.twitter)).setChecked(false);
		like.findViewById(R.id.likeButton).performClick();
		stubs.AndroidHost.settle();
		// The refresh comes after settle(), so the feed it loads already holds the like post.
		refresh();
		waitFor("the like post", () -> preview(R.id.facebookPreview).contains(activity.getString(R.string.like_app_text)));

		// Friends with a birthday in the next upcoming_bday_days, soonest first
		String birthdays = preview(R.id.bdayPreview);
		// The pattern fixes the order, soonest first, and that no other friend is listed; each
		// name is followed by a bracketed part whose content is not checked.
		assertTrue(birthdays, birthdays.matches("Ben Kohl \\(.*\\)\nAna Silva \\(.*\\)\n"));
		LifeTodayActivity.switchPage(LifeTodayActivity.BIRTHDAY_PAGE);
		idle();
		ListView friends = laidOut((ListView) activity.findViewById(R.id.birthdayList));
		assertEquals(2, friends.getAdapter().getCount());
		// The second friend's button opens a web dialog for the wish.
		friends.getChildAt(1).findViewById(R.id.wishonfb).performClick();
		assertNotNull(webDialog());

		// Sign-out clears feeds and friends
		activity.startFacebookSignout();
		// idle() runs what the sign-out posted to the main looper before the two databases are
		// checked for zero rows.
		idle();
		assertEquals(0, DBProvider.instance(activity).getFacebookDatabase().getFeeds().getCount());
		assertEquals(0, DBProvider.instance(activity).getFriendsDatabase().getFriends().getCount());
	}
}
