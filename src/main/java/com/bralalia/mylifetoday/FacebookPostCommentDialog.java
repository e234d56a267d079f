/*
 * Lets the user type a comment and post it to a given Facebook feed item through the active SDK
 * Session. A click on the post button calls publishStory. If the session lacks publish_actions,
 * publishStory first asks for publish permissions, then sends a POST to the item's comments edge
 * on a RequestAsyncTask. The request callback either dismisses the dialog with a confirmation
 * toast and clears the text, or goes through postFailure. The context passed in must be an
 * Activity, since both the failure path and the permission request cast it.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.SessionLoginBehavior;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.util.Arrays;
import java.util.List;

public class FacebookPostCommentDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Request code attached to the new-permissions request, so the host Activity's result for that
	 * request carries 100.
	 */
	private static final int REAUTHORIZE_ACTIVITY = 100;
	private Context mContext = null;
	private EditText mFacebookComment = null;
	private SharedPreferences mPrefs = null;
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	private String mFeedId = null;

	private static final List<String> PERMISSIONS = Arrays.asList(
			"publish_actions", "publish_stream");
	/**
	 * Set from Session.getActiveSession() on each publish attempt and read back by
	 * publishPermissionsReauthorize, so that method only acts after publishStory has stored it.
	 */
	Session session;
	int apiVersion = android.os.Build.VERSION.SDK_INT;

	public FacebookPostCommentDialog(Context context, String feedId) {
		super(context);
		mContext = context;
		mFeedId = feedId;

		setContentView(R.layout.facebook_post_comment);
		this.setTitle(R.string.comment);

		mFacebookComment = (EditText) findViewById(R.id.facebookComment);

		Button postButton = (Button) findViewById(R.id.postButton);
		postButton.setOnClickListener(this);

		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.postButton) {
			publishStory();
		}
	}
	

	private void postFailure() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				dismiss();
				Toast.makeText(mContext.getApplicationContext(),
						R.string.fb_general_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	private void publishStory() {
		session = Session.getActiveSession();
		
		// With no active session nothing is sent, and the dialog stays open without any feedback.
		if (session != null){

        // Check for publish permissions    
        if (!session.getPermissions().contains("publish_actions")) {
        	// The permission request is started here, but the comment request below is still built
        	// and sent in the same call, without waiting for the permission result.
        	publishPermissionsReauthorize();
            
        }
        
        String message = mFacebookComment.getText().toString();
        
		Bundle postParams = new Bundle();
		
		postParams.putString("message", message);
		
		Callback callback = new Callback() {
            @Override
            public void onCompleted(Response response) {
                
                FacebookRequestError error = response.getError();
               
                // Any request error, whatever its kind, ends in postFailure, which dismisses the
                // dialog and shows the general error toast.
                if (error != null)
                	postFailure();
                else {
                	// Comment posted
                	dismiss();
                	Toast.makeText(mContext, "Comment has been posted to Facebook", Toast.LENGTH_LONG)
					.show();
                	mFacebookComment.setText("");
                }
            }
        };

        // The graph path is the feed id wrapped as an edge, e.g. feedId 123_456 gives
        // /123_456/comments; the typed text goes in the message parameter.
        Request request = new Request(session, '/'+ mFeedId + "/comments", postParams, HttpMethod.POST, callback);
        
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
	}
	}

	private void publishPermissionsReauthorize(){
		
		Session session = this.session;
        
        try {
        // Asks for both entries of PERMISSIONS with request code 100. Below Honeycomb single
        // sign-on is suppressed; otherwise SSO is tried with a fallback. Any exception while
        // building or sending the request is caught and only shown as a toast.
        if (session != null){
            // Create the request
            NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest((Activity) mContext, PERMISSIONS);

            // Set the intent request code
            newPermissionsRequest.setRequestCode(REAUTHORIZE_ACTIVITY);
            
            // Set loginBehavior depending on the Android version
            if(apiVersion < android.os.Build.VERSION_CODES.HONEYCOMB)	
            	newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            else
            	newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);


            // Request the permissions
            this.session.requestNewPublishPermissions(newPermissionsRequest);
        }
       
        
        
      } catch (Exception e) {
        Toast.makeText(mContext, "permission error", Toast.LENGTH_LONG).show();
      }
        } 
}
