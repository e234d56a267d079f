// Device stand-in: the calendar provider (authority com.android.calendar) that a phone has and
// Robolectric lacks. It answers calendars and instances/when/<begin>/<end> from stubs/data/calendar.json,
// whose events are placed relative to the moment the provider starts. Registered by the start and by
// tests, never in the app's manifest.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarStandIn extends ContentProvider {

	private JSONObject data;
	private long startedAt;

	@Override
	public boolean onCreate() {
		try {
			data = ServicesReplacement.load("calendar.json");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		startedAt = System.currentTimeMillis();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// selection and selectionArgs are ignored, so every calendar and every event overlapping
		// the window comes back. Android's calendar provider, by contrast, filters rows by the
		// selection.
		List<String> segments = uri.getPathSegments();
		try {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			if (segments.get(0).equals("calendars")) {
				JSONArray calendars = data.getJSONArray("calendars");
				for (int i = 0; i < calendars.length(); i++) {
					rows.add(calendars.getJSONObject(i));
				}
			} else if (segments.size() == 4 && segments.get(0).equals("instances") && segments.get(1).equals("when")) {
				long begin = Long.parseLong(segments.get(2));
				long end = Long.parseLong(segments.get(3));
				JSONArray events = data.getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					JSONObject event = new JSONObject(events.getJSONObject(i).toString());
					long start = startedAt + event.getLong("hours_from_now") * 3600000L;
					event.put("begin", start).put("end", start + event.getLong("hours_long") * 3600000L);
					if (start < end && event.getLong("end") > begin) {
						rows.add(event);
					}
				}
			} else {
				throw new IllegalArgumentException("unknown calendar uri " + uri);
			}
			// Only the first word of sortOrder is used, read as a numeric column with an optional
			// DESC. Android's provider accepts any SQL ORDER BY.
			if (sortOrder != null) {
				final String[] order = sortOrder.trim().split("\\s+");
				Collections.sort(rows, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int result = Long.compare(a.optLong(order[0]), b.optLong(order[0]));
						return order.length > 1 && order[1].equalsIgnoreCase("desc") ? -result : result;
					}
				});
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (JSONObject row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.opt(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
