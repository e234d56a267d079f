/*
 * A TextView whose height is fixed at four lines, because the minimum and maximum line counts are
 * both set to the same constant.
 */
package com.bralalia.mylifetoday;

import android.content.Context;
import android.widget.TextView;

public class MainPageTextView extends TextView {
	public static final int FACEBOOK = 100;
	public static final int TWITTER = 200;
	public static final int MAIL = 300;
	public static final int NEWS = 400;
	public static final int BIRTHDAY = 500;
	public static final int EVENT = 600;
	public static final int LINKEDIN = 700;
	private static final int MAX_LINES = 4;

	public MainPageTextView(Context context, int type) {
		super(context);
		
		// With both bounds equal, short text still takes four lines and longer text is cut off at
		// four.
		setMaxLines(MAX_LINES);
		setMinLines(MAX_LINES);
	}
}
