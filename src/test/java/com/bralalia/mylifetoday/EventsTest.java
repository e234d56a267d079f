/*
 * Checks the events page. After launch and a switch to that page, the list shows only the events
 * within upcoming_event_days, each in its calendar's colour, and tapping a row opens a dialog with
 * the event's calendar, title, place and notes.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EventsTest extends AppTestCase {

	@Test
	public void eventsOfTheNextDaysShowInTheirCalendarColourAndATapOpensTheEvent() throws Exception {
		launch();
		// switchPage is static, which is why mCurrentPageIndex is reset before each test; idle()
		// runs whatever the switch posted to the main looper before the list is read.
		LifeTodayActivity.switchPage(LifeTodayActivity.EVENTS_PAGE);
		idle();
		ListView list = laidOut((ListView) activity.findViewById(R.id.eventsList));
		// The review 400 hours ahead lies past upcoming_event_days (7)
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(textOf(list.getChildAt(0)).contains("Team meeting"));
		assertTrue(textOf(list.getChildAt(1)).contains("Dentist"));
		// The colours are compared as the raw int values the row drawables hold.
		assertEquals(-16744320, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.calendarColor).getBackground()).getColor());
		assertEquals(-2354116, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.calendarColor).getBackground()).getColor());

		// performItemClick receives the row, its position and the adapter's id, as a real tap
		// would report them.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		String event = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(event, event.contains("Home") && event.contains("Dentist") && event.contains("Main Street 8") && event.contains("Check-up"));
	}
}
