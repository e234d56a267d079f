/*
 * Shows the help text in the shared text_dialog layout; a tap outside the dialog closes it.
 */
package com.bralalia.mylifetoday;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class HelpDialog extends Dialog {

	public HelpDialog(Context context) {
		super(context);
		setContentView(R.layout.text_dialog);
		((TextView) findViewById(R.id.dialogText)).setText(R.string.help_text);
		setCanceledOnTouchOutside(true);
	}
}
