/*
 * Shows calendar event instances for the next N days (N from the "upcoming_event_days" preference)
 * as a list, with a detail dialog on tap. The constructor loads every calendar into mCalendars
 * before it queries events, because both the list rows and the dialog look up each event's
 * calendar there for its name and color. One cursor, mEventsCursor, is shared by the adapter and
 * the click handler. refresh() swaps in a new query result, and cleanup() closes the cursor.
 */
package com.bralalia.mylifetoday;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class EventsPage extends RelativeLayout implements AdapterView.OnItemClickListener {

    private SharedPreferences mPrefs = null;
    private ListView mEventsList = null;
    private SimpleCursorAdapter mEventsListAdapter = null;
    private Cursor mEventsCursor = null;
    private Context mContext = null;
    /**
     * Kept as a string because it comes straight from a string preference; queryEvents parses it
     * to an int.
     */
    private String mUpcomingDays = "7";

    /**
     * Column indexes into the projection built in queryEvents; the two must stay in the same
     * order.
     */
    public static int EVENT_ID = 0;
    public static int EVENT_CALENDAR_ID = 1;
    public static int EVENT_TITLE = 2;
    public static int EVENT_LOCATION = 3;
    public static int EVENT_DESCRIPTION = 4;
    public static int EVENT_START_DATE = 5;
    public static int EVENT_END_DATE = 6;

    /**
     * Calendar rows keyed by their "_id" string, so a row's calendar_id string can be looked up
     * directly.
     */
    private HashMap<String, CalendarData> mCalendars;

    public EventsPage(Context context) {
        super(context);

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mUpcomingDays = mPrefs.getString("upcoming_event_days", "7");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.events_page, null);
        addView(view);

        mCalendars = new HashMap<String, CalendarData>();
        // Must run before the adapter is built, since getView reads mCalendars for every row.
        readCalendars();

        mEventsCursor = queryEvents();

        mEventsList = (ListView) findViewById(R.id.eventsList);
        mEventsList.setEmptyView(findViewById(R.id.eventsListEmpty));

        // The mappings are empty because EventsAdapter.getView binds every view itself.
        String[] from = {};
        int[] to = {};

        mEventsListAdapter = new EventsAdapter(this, context, R.layout.event_list_item, mEventsCursor, from, to);
        mEventsList.setAdapter(mEventsListAdapter);

        mEventsList.setOnItemClickListener(this);
    }

    /**
     * FROYO and later use the "com.android.calendar" provider authority, and older releases use
     * "calendar".
     */
    private String getCalendarUriBase() {
        String calendarUriBase = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            calendarUriBase = "content://com.android.calendar";
        } else {
            calendarUriBase = "content://calendar";
        }
        return calendarUriBase;
    }

    /**
     * Closes the shared events cursor. After this, refresh skips the query.
     */
    public void cleanup() {
        mEventsCursor.close();
    }

    /**
     * Reads the day count again so a changed preference takes effect. changeCursor closes the
     * adapter's previous cursor, and mEventsCursor is reassigned first so the click handler reads
     * the same cursor the list shows.
     */
    public void refresh() {
        if (!mEventsCursor.isClosed()) {
            mUpcomingDays = mPrefs.getString("upcoming_event_days", "7");
            mEventsCursor = queryEvents();
            mEventsListAdapter.changeCursor(mEventsCursor);
        }
    }

    /**
     * Builds ".../instances/when/<begin>/<end>", with both bounds in epoch milliseconds. Rows are
     * ordered by start time, earliest first, and the preference must hold a decimal integer
     * string.
     */
    private Cursor queryEvents() {
        ContentResolver contentResolver = mContext.getContentResolver();
        String uriStr = getCalendarUriBase() + "/instances/when";
        Uri.Builder builder = Uri.parse(uriStr).buildUpon();
        long now = new Date().getTime();
        ContentUris.appendId(builder, now);
        // The window ends at now + days * 86,400,000 ms. For example, "7" reaches 604,800,000 ms
        // ahead.
        ContentUris.appendId(builder, now + (DateUtils.DAY_IN_MILLIS * Integer.parseInt(mUpcomingDays)));
        return contentResolver.query(builder.build(), new String[] {
                "_id", "calendar_id", "title", "eventLocation", "description",
                "begin", "end"
        },
                null, null, "begin asc");
    }

    private void readCalendars() {
        ContentResolver contentResolver = mContext.getContentResolver();
        String uriStr = getCalendarUriBase() + "/calendars";
        Cursor calendarCursor = null;
        // ICE_CREAM_SANDWICH and later name the columns "calendar_displayName" and
        // "calendar_color". In both branches the columns arrive in the order id, name, color,
        // which the loop below reads by index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            calendarCursor = contentResolver.query(Uri.parse(uriStr), new String[] {
                    "_id", "calendar_displayName", "calendar_color"
            }, null, null, null);
        } else {
            calendarCursor = contentResolver.query(Uri.parse(uriStr), new String[] {
                    "_id", "displayName", "color"
            }, null, null, null);
        }
        if (calendarCursor.moveToFirst()) {
            do {
                CalendarData cData = new CalendarData();
                cData.id = calendarCursor.getString(0);
                cData.name = calendarCursor.getString(1);
                // The color is kept as text and later turned into an ARGB int with
                // Integer.parseInt.
                cData.color = calendarCursor.getString(2);
                mCalendars.put(cData.id, cData);
            } while (calendarCursor.moveToNext());
        }
        calendarCursor.close();
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The list position equals the cursor row, because getView binds row N to position N.
        if (mEventsCursor.moveToPosition(position)) {
            EventData eventData = new EventData();
            eventData.calendar_id = mEventsCursor.getString(EVENT_CALENDAR_ID);
            eventData.title = mEventsCursor.getString(EVENT_TITLE);
            eventData.description = mEventsCursor.getString(EVENT_DESCRIPTION);
            eventData.location = mEventsCursor.getString(EVENT_LOCATION);
            eventData.startDate = mEventsCursor.getString(EVENT_START_DATE);
            eventData.endDate = mEventsCursor.getString(EVENT_END_DATE);
            ViewEventDialog dialog = new ViewEventDialog(mContext, eventData);
            dialog.show();
        }
    }

    /**
     * Labels a start time in milliseconds as "today" if it falls strictly inside today's
     * midnight-to-midnight interval, as "tomorrow" if it falls strictly between today's end and
     * tomorrow's end, and otherwise as a date with a three-letter month, two-digit day and
     * four-digit year. A start exactly at one of the boundaries fails the strict comparisons and
     * gets the formatted date.
     */
    private String getEventDate(String dateStr) {
        DateTime startDate = new DateTime(Long.parseLong(dateStr));
        DateTime today = new DateTime();
        DateTime tomorrow = today.plusDays(1);
        DateTime todayStart = today.toDateMidnight().toInterval().getStart();
        DateTime todayEnd = today.toDateMidnight().toInterval().getEnd();
        DateTime tomorrowEnd = tomorrow.toDateMidnight().toInterval().getEnd();

        String formatedStartDate = null;
        if (startDate.compareTo(todayStart) > 0 && startDate.compareTo(todayEnd) < 0) {
            formatedStartDate = mContext.getResources().getString(R.string.today);
        } else if (startDate.compareTo(todayEnd) > 0 && startDate.compareTo(tomorrowEnd) < 0) {
            formatedStartDate = mContext.getResources().getString(R.string.tomorrow);
        } else {
            formatedStartDate = startDate.toString(DateTimeFormat.forPattern("MMM dd, yyyy"));
        }
        return formatedStartDate;
    }

    /**
     * Returns null for a null or empty input; otherwise it formats the milliseconds in Joda's
     * locale short time style.
     */
    private String getEventTime(String dateStr) {
        String formatedTime = null;
        if (dateStr != null && dateStr.length() > 0) {
            DateTime startDate = new DateTime(Long.parseLong(dateStr));
            formatedTime = startDate.toString(DateTimeFormat.shortTime());
        }
        return formatedTime;
    }

    private class CalendarData {
        String id;
        String name;
        String color;

    }

    private class EventData {
        String calendar_id;
        String title;
        String description;
        String location;
        String startDate;
        String endDate;
    }

    /**
     * An inner class, so it can reach mCalendars and the date helpers of the enclosing page.
     */
    private class ViewEventDialog extends Dialog {

        public ViewEventDialog(Context context, EventData eventData) {
            super(context);
            setContentView(R.layout.view_event_dialog);

            TextView calendar = (TextView) findViewById(R.id.calendar);
            TextView eventTitle = (TextView) findViewById(R.id.eventTitle);
            TextView eventDate = (TextView) findViewById(R.id.eventDate);
            TextView eventTime = (TextView) findViewById(R.id.eventTime);
            TextView eventLocation = (TextView) findViewById(R.id.eventLocation);
            TextView eventDescription = (TextView) findViewById(R.id.eventDescription);
            ImageView calendarColor = (ImageView) findViewById(R.id.calendarColor);

            CalendarData calendarData = mCalendars.get(eventData.calendar_id);

            String title = context.getResources().getString(R.string.calendar) + calendarData.name;
            calendar.setText(title);
            // The same parsed calendar color fills the swatch and tints the title.
            calendarColor.setBackgroundColor(Integer.parseInt(calendarData.color));

            eventTitle.setText(eventData.title);
            eventTitle.setTextColor(Integer.parseInt(calendarData.color));
            eventLocation.setText(eventData.location);
            eventDescription.setText(eventData.description);
            eventDate.setText(getEventDate(eventData.startDate));

            eventTime.setText(getEventTime(eventData.startDate) + " - " + getEventTime(eventData.endDate));

            setTitle(eventData.title);
            getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Static, so it holds the page explicitly to reach mCalendars and the formatting helpers.
     */
    private static class EventsAdapter extends SimpleCursorAdapter {

        private EventsPage mEventsPage = null;
        private LayoutInflater mInflater = null;

        static class ViewHolder {
            ImageView calendarColor;
            TextView eventDate;
            TextView eventTime;
            TextView eventTitle;
            TextView eventLocation;
        }

        public EventsAdapter(EventsPage eventsPage, Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            mEventsPage = eventsPage;
            mInflater = LayoutInflater.from(context);

        }

        /**
         * Overrides the mapping-based binding: the cursor is moved to the row and each view is
         * filled by hand.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Cursor c = getCursor();

            if (c.moveToPosition(position)) {

                ViewHolder holder;
                // New rows are inflated once and their child views cached in a ViewHolder tag;
                // recycled rows reuse that holder.
                if (v == null) {
                    v = mInflater.inflate(R.layout.event_list_item, null);
                    holder = new ViewHolder();
                    holder.calendarColor = (ImageView) v.findViewById(R.id.calendarColor);
                    holder.eventTitle = (TextView) v.findViewById(R.id.eventTitle);
                    holder.eventDate = (TextView) v.findViewById(R.id.eventDate);
                    holder.eventTime = (TextView) v.findViewById(R.id.eventTime);
                    holder.eventLocation = (TextView) v.findViewById(R.id.eventLocation);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                CalendarData calendarData = mEventsPage.mCalendars.get(c.getString(EVENT_CALENDAR_ID));
                holder.calendarColor.setBackgroundColor(Integer.parseInt(calendarData.color));

                String start = c.getString(EVENT_START_DATE);
                String end = c.getString(EVENT_END_DATE);
                if (start != null) {
                    holder.eventDate.setText(mEventsPage.getEventDate(start));
                }
                String timeStr = "";
                if (start != null) {
                    timeStr += mEventsPage.getEventTime(start) + " - ";
                }
                if (end != null) {
                    timeStr += mEventsPage.getEventTime(end);
                }
                if (timeStr != null) {
                    holder.eventTime.setText(timeStr);
                }

                String title = c.getString(EVENT_TITLE);
                holder.eventTitle.setTextColor(Integer.parseInt(calendarData.color));
                // Falls back from title to description to the "none" string, and renders HTML in
                // the first two.
                if (title != null) {
                    holder.eventTitle.setText(Html.fromHtml(title));
                } else {
                    String description = c.getString(EVENT_DESCRIPTION);
                    if (description != null) {
                        holder.eventTitle.setText(Html.fromHtml(description));
                    } else {
                        holder.eventTitle.setText(R.string.none);
                    }
                }

                String location = c.getString(EVENT_LOCATION);
                // Visibility is set in both branches because a recycled row may still be hidden
                // from an earlier item.
                if (location != null) {
                    holder.eventLocation.setText(location);
                    holder.eventLocation.setVisibility(VISIBLE);
                } else {
                    holder.eventLocation.setVisibility(GONE);
                }
            }
            return v;
        }

    }
}
