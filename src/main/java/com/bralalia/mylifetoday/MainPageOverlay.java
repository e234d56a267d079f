/*
 * A title-less dialog that shows the overlay text and closes on any touch, inside it or outside
 * it.
 */
package com.bralalia.mylifetoday;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

/**
 * A short guide shown over the main page at start. MainPage closes it after 10 s; a tap closes it
 * too.
 */
public class MainPageOverlay extends Dialog {

	public MainPageOverlay(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_dialog);
		((TextView) findViewById(R.id.dialogText)).setText(R.string.overlay_text);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismiss();
		// Returning true marks the touch as handled once the dialog is dismissed, so the default
		// dialog handling doesn't also process it.
		return true;
	}
}
