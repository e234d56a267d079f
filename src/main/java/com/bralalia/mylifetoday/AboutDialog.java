/*
 * Shows the about text in a dialog, filling the about_text format string with the installed
 * package's version name. A tap outside the dialog closes it.
 */
package com.bralalia.mylifetoday;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.TextView;

public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
		setContentView(R.layout.text_dialog);
		setTitle(R.string.app_name);
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// If the package can't be looked up, the failure is only logged and the dialog still
			// opens.
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.dialogText)).setText(context.getString(R.string.about_text, version));
		setCanceledOnTouchOutside(true);
	}
}
