/*
 * Dialog that posts the user's text to LinkedIn as a share visible to connections only, using an
 * OAuth token pair from default shared preferences. The constructor builds the OAuth service only
 * when both token parts are stored, and the share button either reports failure at once or starts
 * PostLinkedInTask. The task sends a signed XML payload and, on success, starts
 * LinkedInDataService; failures call linkedInFailure, which shows a toast on the UI thread.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class LinkedInComposeArticleDialog extends Dialog implements View.OnClickListener {

    private Context mContext = null;
    private SharedPreferences mPrefs = null;
    
    private String mLinkedInToken = null;
    private String mLinkedInSecret = null;
    private OAuthService mLinkedInService = null;

    private static final String API_LINKEDIN_POST = "https://api.linkedin.com/v1/people/~/shares";
    
    public LinkedInComposeArticleDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.linkedin_share_dialog);
        
        setTitle(R.string.update_status);
        
        Button shareBt = (Button)findViewById(R.id.shareButton);
        shareBt.setOnClickListener(this);        

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mLinkedInToken = mPrefs.getString("linkedin_access_token", null);
        mLinkedInSecret = mPrefs.getString("linkedin_access_secret", null);
        
        // Without both parts, mLinkedInService stays null and pressing share reports failure
        // straight away; the window is also widened only when the service exists.
        if( mLinkedInToken != null && mLinkedInSecret != null ) {
            mLinkedInService = new ServiceBuilder().provider(LinkedInApi.class)
                .apiKey(LinkedInOAuthActivity.APIKEY).apiSecret(LinkedInOAuthActivity.APISECRET)
                .callback(LinkedInOAuthActivity.CALLBACK).build(); 
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
    
    public void onClick(View v) {
        if( v.getId() == R.id.shareButton ) {
            if( mLinkedInService == null ) {
                linkedInFailure();
                dismiss();
            } else {
                PostLinkedInTask linkedInTask = new PostLinkedInTask();
                linkedInTask.execute(this);
                // Hidden instead of dismissed so the task can still read the share text;
                // onPostExecute dismisses it.
                hide();
            }
        }
    }
    
    private class PostLinkedInTask extends AsyncTask<Dialog, Void, Void> {

        private Dialog mPostLinkedInDialog;
        
        protected Void doInBackground(Dialog... dialogs) {
            mPostLinkedInDialog = dialogs[0];
            EditText postTxt = (EditText)mPostLinkedInDialog.findViewById(R.id.shareText);
            String statusStr = postTxt.getText().toString();
            
            Response response = null;
            OAuthRequest request = new OAuthRequest(Verb.POST, API_LINKEDIN_POST);
            request.addHeader("Content-Type", "text/xml;charset=UTF-8");
            // htmlEncode escapes markup characters so user text cannot break the XML; for example,
            // "A & B" becomes "A &amp; B".
            String payload = "<share><comment>" + TextUtils.htmlEncode(statusStr) +
                "</comment><visibility><code>connections-only</code></visibility></share>";
            request.addPayload(payload);
            Token t = new Token(mLinkedInToken, mLinkedInSecret);
            mLinkedInService.signRequest(t, request);
            try {
                // An exception leaves response null, so the failure is reported once here and not
                // again below.
                response = request.send();
            } catch ( Exception e ) {
                e.printStackTrace();
                linkedInFailure();
            }
            // After a successful post, the background thread waits three seconds before requesting
            // the data refresh.
            if( response != null && response.isSuccessful() ) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The class name is used as the intent action, so LinkedInDataService is reached
                // only through an intent filter that declares that action.
                mContext.startService(new Intent(LinkedInDataService.class.getName()));
            } else if( response != null ) {
                linkedInFailure();
            }
            return null;
        }
        
        protected void onPostExecute(Void result) {
            mPostLinkedInDialog.dismiss();
        }
    }

    /**
     * Usually called from the background task, so the toast is posted to the UI thread. The cast
     * requires that the dialog was created with an Activity context.
     */
    private void linkedInFailure() {
        ((Activity)mContext).runOnUiThread(new Runnable(){
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(),
                                   R.string.linkedin_error, 
                                   Toast.LENGTH_SHORT).show();
                }
            });
    }
}
