/*
 * Checks that news rows get their pictures off the UI thread, and that a row view reused for
 * another position ends up with that position's picture rather than the earlier one. The test
 * drives the news list's adapter directly and reads each image view's tag as the key of the
 * picture it is waiting for. It then polls freshly made rows until each one shows a bitmap.
 */
package com.bralalia.mylifetoday;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

public class ImageLoaderTest extends AppTestCase {

	private static Bitmap shown(View row) {
		// The cast assumes the loader sets bitmap drawables; a row with no drawable yet gives
		// null, which the waits below poll on.
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) row.findViewById(R.id.feedItemImage)).getDrawable();
		return picture == null ? null : picture.getBitmap();
	}

	@Test
	public void rowsShowTheServedPictureAndARecycledRowNeverAnotherRowsPicture() throws Exception {
		launch();
		LifeTodayActivity.switchPage(LifeTodayActivity.NEWS_PAGE);
		idle();
		ListView list = laidOut((ListView) activity.findViewById(R.id.newsList));
		ListAdapter adapter = list.getAdapter();

		// The first row's picture is fetched off the UI thread; the row is recycled for the second
		// row before it arrives.
		View row = adapter.getView(0, null, list);
		Object firstUrl = row.findViewById(R.id.feedItemImage).getTag();
		adapter.getView(1, row, list);
		Object secondUrl = row.findViewById(R.id.feedItemImage).getTag();
		// Rebinding the same view to row 1 must replace its tag, so the fetch already started for
		// row 0 no longer matches the view.
		assertNotEquals(firstUrl, secondUrl);
		View second = adapter.getView(1, null, list);
		waitFor("the second row's picture", () -> shown(second) != null);
		View first = adapter.getView(0, null, list);
		waitFor("the first row's picture", () -> shown(first) != null);

		// Cached pictures show at once, each on its own row
		assertNotSame(shown(first), shown(second));
		// The reused view and a freshly made row 1 hold the very same cached bitmap, so the reused
		// view kept nothing of row 0.
		assertSame(shown(second), shown(row));
	}
}
