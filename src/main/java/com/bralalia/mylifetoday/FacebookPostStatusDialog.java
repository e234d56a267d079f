/*
 * Posts either a status message or a link to the user's own Facebook feed through the older
 * Facebook and AsyncFacebookRunner API, using the token and expiry stored in default
 * SharedPreferences. The post type fixed in the constructor picks the title and, later, which
 * single parameter is sent. Clicking post hides the dialog, shows a started toast and runs
 * FacebookPostTask, which sends a POST to me/feed. WallPostListener turns errors into toasts and,
 * on success, starts FacebookDataService after five seconds. Callers may prefill the text with
 * setInitText and supply the link with setInternalLink before a link post.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostStatusDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Post type codes; any value other than LINK_TYPE is handled as a status post.
	 */
	public static final int STATUS_TYPE = 100;
	public static final int LINK_TYPE = 200;

	private Context mContext = null;
	private EditText mFacebookStatus = null;
	private SharedPreferences mPrefs = null;
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	private int mPostType = STATUS_TYPE;
	/**
	 * Only read for LINK_TYPE posts; if setInternalLink was never called, the link parameter is
	 * sent as null.
	 */
	private String mInternalLink = null;

	public FacebookPostStatusDialog(Context context, int posttype) {
		super(context);
		mContext = context;
		mPostType = posttype;

		setContentView(R.layout.facebook_post_status);
		if (mPostType == LINK_TYPE) {
			this.setTitle(R.string.share_link);
		} else {
			this.setTitle(R.string.update_status);
		}

		mFacebook = new Facebook(FacebookOAuthActivity.APP_ID);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String access_token = mPrefs.getString("facebook_access_token", null);
		long expires = mPrefs.getLong("facebook_access_expires", 0);

		mFacebook.setAccessToken(access_token);
		mFacebook.setAccessExpires(expires);

		mFacebookStatus = (EditText) findViewById(R.id.facebookStatusText);
		Button postButton = (Button) findViewById(R.id.postButton);
		postButton.setOnClickListener(this);

		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.postButton) {
			FacebookPostTask postTask = new FacebookPostTask();
			postTask.execute(this);
			// hide rather than dismiss, so the task can keep using the dialog; onPostExecute
			// dismisses it.
			hide();
			Toast.makeText(mContext, R.string.post_started, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void setInitText(String str) {
		mFacebookStatus.setText(str);
	}

	public void setInternalLink(String str) {
		mInternalLink = str;
	}

	private class FacebookPostTask extends AsyncTask<Dialog, Void, Void> {

		private Dialog mFacebookPostDialog = null;

		@Override
		protected Void doInBackground(Dialog... arg) {
			mFacebookPostDialog = arg[0];
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);

			Bundle params = new Bundle();

			// Exactly one parameter is sent: the link for LINK_TYPE, otherwise the field's text as
			// the message. A link post does not include the typed text.
			if (mPostType == LINK_TYPE) {
				params.putString("link", mInternalLink);
			} else {

				params.putString("message", mFacebookStatus.getText()
						.toString());

			}

			// The runner performs the request outside this task and calls the listener later, so
			// onPostExecute dismisses the dialog before the reply is known.
			mAsyncRunner.request("me/feed", params, "POST",
					new WallPostListener(), null);

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			mFacebookPostDialog.dismiss();
		}

	}

	private final class WallPostListener implements
			AsyncFacebookRunner.RequestListener {

		public void onComplete(String response, Object state) {
			try {

				JSONObject jsonObj = new JSONObject(response);
				// An error object lacking a message gives no feedback; a reply that is not JSON
				// falls to the generic error toast.
				if (jsonObj.has("error")) {
					JSONObject errObj = jsonObj.getJSONObject("error");
					if (errObj.has("message")) {
						String errMsg = errObj.getString("message");
						postFailure(errMsg);
					}
				} else {
					try {
						// Waits five seconds on the listener's thread before asking
						// FacebookDataService to start via an Intent named after its class.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mContext.startService(new Intent(
							FacebookDataService.class.getName()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				postFailure();
			}
		}

		public void onIOException(IOException e, Object state) {
			postFailure();
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			postFailure();
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			postFailure();
		}

		public void onFacebookError(FacebookError e, Object state) {
			postFailure();
		}
	}

	/**
	 * Runs the toast on the Activity's UI thread because listener callbacks do not arrive there;
	 * mContext has to be an Activity or the cast throws.
	 */
	private void postFailure() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext.getApplicationContext(),
						R.string.fb_post_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void postFailure(final String msg) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext.getApplicationContext(), msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
