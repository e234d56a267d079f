/*
 * Shows a preview of an image file and uploads a reduced copy of it, with a caption, through the
 * older Facebook and AsyncFacebookRunner API. The upload is authorised by an access token and
 * expiry read from default SharedPreferences. The post button hides the dialog and starts
 * FacebookPostTask, which decodes the file at reduced size, JPEG-encodes it and hands a
 * photos.upload request to the runner. WallPostListener receives the reply: an error message or
 * any exception becomes a toast via postFailure, while success starts FacebookDataService after a
 * five-second pause. The two static helpers decode in two passes so that only a scaled-down bitmap
 * is held in memory.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostPhotoDialog extends Dialog implements
		View.OnClickListener {

	private Context mContext = null;
	private Facebook mFacebook = null;
	private SharedPreferences mPrefs = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	private String mFilePath = null;

	public FacebookPostPhotoDialog(Context context, String filePath) {
		super(context);
		mContext = context;
		mFilePath = filePath;

		setContentView(R.layout.facebook_post_photo);
		this.setTitle(R.string.upload_photo);

		mFacebook = new Facebook(FacebookOAuthActivity.APP_ID);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Without a stored token the value is null and the expiry is 0; the dialog is still built
		// with that state.
		String access_token = mPrefs.getString("facebook_access_token", null);
		long expires = mPrefs.getLong("facebook_access_expires", 0);

		mFacebook.setAccessToken(access_token);
		mFacebook.setAccessExpires(expires);

		
	       
	    	ImageView facebookPhoto = (ImageView) findViewById(R.id.facebookPhoto);
	        

	        // The preview is decoded aiming at about 400x400 pixels; calculateInSampleSize decides
	        // the actual factor.
	        Bitmap bm = decodeSampledBitmapFromFile(mFilePath, 400, 400);
	        	
	        	facebookPhoto.setImageBitmap(bm);
	        	
	       
	
		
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
			// hide keeps the dialog alive so the task can still read the caption field from it;
			// onPostExecute dismisses it for good.
			hide();
		}
	}

	private class FacebookPostTask extends AsyncTask<Dialog, Void, Void> {

		private Dialog mFacebookPostDialog = null;

		@Override
		protected Void doInBackground(Dialog... arg) {
			mFacebookPostDialog = arg[0];
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			Bundle params = new Bundle();
			if (mFilePath != null) {

				

				// The upload copy is sampled aiming at 100x100 and re-encoded as JPEG at quality
				// 100, so the uploaded bytes come from this small bitmap, not from the original
				// file. A file that cannot be decoded yields null, which stops the upload with the
				// generic error toast.
				Bitmap bitmap = decodeSampledBitmapFromFile(mFilePath, 100, 100);
				if (bitmap == null) {
					postFailure();
					return null;
				}
				
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(
						Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] data = baos.toByteArray();
				params.putByteArray("picture", data);
				
				
			}
			EditText facebookCaption = (EditText) mFacebookPostDialog
					.findViewById(R.id.facebookCaption);
			String captionStr = facebookCaption.getText().toString();
			if (captionStr != null) {
				params.putString("caption", captionStr);
			}
			params.putString("method", "photos.upload");
			// No graph path is given; the method parameter names the call. The runner performs the
			// request on its own and reports to the listener, so this task and its dismiss finish
			// before the reply arrives.
			mAsyncRunner.request(null, params, "POST", new WallPostListener(),
					null);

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
				// An error object without a message field produces no toast at all.
				if (jsonObj.has("error")) {
					JSONObject errObj = jsonObj.getJSONObject("error");
					if (errObj.has("message")) {
						String errMsg = errObj.getString("message");
						postFailure(errMsg);
					}
				} else {
					try {
						// The pause blocks the listener's thread, not the UI thread. After it,
						// FacebookDataService is started by an Intent whose action is the service
						// class's full name.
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
	 * Listener callbacks arrive off the UI thread, so the toast is posted through the Activity;
	 * mContext must therefore be an Activity.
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
	
	/**
	 * Returns the inSampleSize factor from the bounds that a bounds-only decode left in options,
	 * rounding the ratio of the shorter side to its target. For example, a 1600x1200 image with a
	 * 400x400 target has width > height, so the factor is round(1200/400) = 3. An image already
	 * within the target keeps 1.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }
	
	public static Bitmap decodeSampledBitmapFromFile(String filePath,
	        int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath,options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    // Decodes at roughly 1/inSampleSize of each side; a missing or undecodable path gives null
	    // here, which FacebookPostTask checks.
	    return BitmapFactory.decodeFile(filePath, options);
	}
}
