/*
 * Starts Facebook login as soon as the activity is created, asking for a fixed list of
 * permissions. On success it returns the access token and its expiry to the starting activity as a
 * RESULT_OK result and finishes. A login error only shows a toast and leaves the activity open.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookOAuthActivity extends Activity 
{
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMS = new String[] { "read_stream", "publish_stream", "photo_upload", "user_photos", "friends_birthday", "user_photo_video_tags", "offline_access" };
	private Facebook mFacebook = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // Window features must be requested before content is set, so this call precedes
	    // super.onCreate; setFeatureInt then installs the custom title layout.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);
		
	    mFacebook = new Facebook(APP_ID);

	    mFacebook.authorize(this, PERMS, -1, new LoginDialogListener(this));      
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result through to the SDK so that a login run in another activity can
		// finish and reach LoginDialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private class LoginDialogListener implements Facebook.DialogListener
    {
    	private Context mContext = null;
    	
    	LoginDialogListener(Context context)
    	{
    		mContext = context;
    	}
    	
    	@Override
        public void onComplete(Bundle values) 
        {
            Intent i = new Intent();
            // The caller reads these two extras: the token string and its expiry, as the SDK
            // reports them.
            i.putExtra("access_token", mFacebook.getAccessToken()); 
            i.putExtra("access_expires", mFacebook.getAccessExpires());
            setResult(Activity.RESULT_OK, i);
            finish();
        }

        @Override
        public void onFacebookError(FacebookError e) 
        {
            Toast.makeText(mContext, "Facebook authentication error", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(DialogError e) 
        {
            Toast.makeText(mContext, "Facebook authentication error", Toast.LENGTH_LONG).show();
        }

        /**
         * On cancel nothing is set and the activity is not finished; if the user then backs out,
         * the caller gets the default RESULT_CANCELED with no data.
         */
        @Override
        public void onCancel() 
        {
        }
    }
}
