/*
 * Drives the mail source from the Gmail credentials kept in the default shared preferences.
 * Setting both credentials fills the mail page and the preview, a wrong password leaves the stored
 * mails alone, and an empty password clears them. Every change is followed by a wait or a settle,
 * because the fetch runs in the background.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

public class MailTest extends AppTestCase {

	private int mails() {
		return DBProvider.instance(activity).getMailDatabase().getMails().getCount();
	}

	@Test
	public void credentialsFromSettingsFillPageAndPreviewWrongPasswordKeepsThemEmptyOnesClearThem() throws Exception {
		launch();
		LifeTodayActivity.switchPage(LifeTodayActivity.MAIL_PAGE);
		idle();
		prefs().edit().putString("gmail_username", "me.today@gmail.com").commit();
		prefs().edit().putString("gmail_password", "secret-pass").commit();
		waitFor("the mails", () -> preview(R.id.emailPreview).contains("Lunch on Friday?"));
		// Only the mails of the last unread_gmails_for_days (2) days are kept
		assertEquals(2, mails());
		ListView list = laidOut((ListView) activity.findViewById(R.id.mailList));
		String row = textOf(list.getChildAt(0));
		assertTrue(row, row.startsWith("Ana Silva\nLunch on Friday?\n"));

		prefs().edit().putString("gmail_password", "wrong").commit();
		// settle lets the stubbed host finish the refetch that the preference change started,
		// before the count is read.
		stubs.AndroidHost.settle();
		// The failed login keeps the mails from the last good fetch.
		assertEquals(2, mails());

		prefs().edit().putString("gmail_password", "").commit();
		stubs.AndroidHost.settle();
		assertEquals(0, mails());
		controller.pause().stop().destroy();
		launch();
		// After a relaunch with no password, the preview shows only the configure prompt and a
		// newline.
		assertEquals(activity.getString(R.string.configure_gmail_prefs) + "\n", preview(R.id.emailPreview));
	}
}
