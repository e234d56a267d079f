/*
 * Posts a typed message to one friend's Facebook wall, identified by the uid given at
 * construction, through the older Facebook and AsyncFacebookRunner API. It uses the token and
 * expiry from default SharedPreferences. It reuses the status-posting layout; clicking post hides
 * the dialog, shows a started toast and runs FacebookPostTask, which sends a POST to the uid's
 * feed edge. WallPostListener only reports failures as toasts; a successful reply produces no
 * further action.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class FacebookWishFriendDialog extends Dialog implements
		View.OnClickListener {

	private Context mContext = null;
	private EditText mFacebookStatus = null;
	private SharedPreferences mPrefs = null;
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	/**
	 * Becomes the graph path prefix, e.g. uid 12345 gives 12345/feed. When it is null no request
	 * is sent, yet the started toast still appears and the dialog is dismissed.
	 */
	private String mUid = null;

	public FacebookWishFriendDialog(Context context, String uid) {
		super(context);
		mContext = context;
		mUid = uid;

		setContentView(R.layout.facebook_post_status);
		this.setTitle(R.string.wishonfb);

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
			// hide keeps the dialog so the task can read its text field; onPostExecute dismisses
			// it.
			hide();
			Toast.makeText(mContext, R.string.post_started, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void setInitText(String str) {
		mFacebookStatus.setText(str);
	}

	private class FacebookPostTask extends AsyncTask<Dialog, Void, Void> {

		private Dialog mFacebookPostDialog = null;

		@Override
		protected Void doInBackground(Dialog... arg) {
			mFacebookPostDialog = arg[0];
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			Bundle params = new Bundle();
			// The message is read on the background thread before the request is handed to the
			// runner, which reports to the listener later.
			params.putString("message", mFacebookStatus.getText().toString());
			if (mUid != null) {
				String friendWall = mUid + "/feed";
				mAsyncRunner.request(friendWall, params, "POST",
						new WallPostListener(), null);
			}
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
				// A reply with an error message shows that message; an error without one, and a
				// successful reply, show nothing.
				if (jsonObj.has("error")) {
					JSONObject errObj = jsonObj.getJSONObject("error");
					if (errObj.has("message")) {
						String errMsg = errObj.getString("message");
						postFailure(errMsg);
					}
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
	 * Toasts are posted to the UI thread via the Activity because listener callbacks run
	 * elsewhere; mContext must be an Activity.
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
