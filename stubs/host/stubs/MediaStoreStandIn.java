// Device stand-in: the media store's answer for a picture picked in the gallery. A content://media
// uri whose last segment is a file name under stubs/data answers one row whose _data is that file's path.
// Registered by the start and by tests, never in the app's manifest.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File picture = new File(ServicesReplacement.DATA, uri.getLastPathSegment());
		MatrixCursor cursor = new MatrixCursor(projection);
		if (picture.isFile()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = projection[i].equals("_data") ? picture.getAbsolutePath() : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri is typed image/png here, whatever the file. Android's media store reports each
		// item's own type.
		return "image/png";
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
