/*
 * Dialog that lets the user post an editable, prefilled message about the app to Facebook and/or
 * Twitter, depending on two checkboxes. Posting uses tokens already in default shared preferences
 * and runs in LikeAppTask, which reads the text and checkboxes from the dialog itself. The dialog
 * is hidden while the task runs and dismissed when it finishes. Only a Twitter failure is reported
 * to the user; Facebook results go to a listener that does nothing.
 */
package com.bralalia.mylifetoday;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class LikeAppDialog extends Dialog implements View.OnClickListener {
    
    private Context mContext = null;
    
    public LikeAppDialog(Context context) {
        super(context);
        mContext = context;
        
        setContentView(R.layout.like_app_dialog);
        setTitle(R.string.like_app);
        
        EditText likeMessage = (EditText)findViewById(R.id.likeMessage);
        likeMessage.setText(context.getResources().getString(R.string.like_app_text));
        // Puts the cursor after the prefilled text so the user can append to it.
        likeMessage.setSelection(likeMessage.length());
        
        Button likeAppButton = (Button)findViewById(R.id.likeButton);
        likeAppButton.setOnClickListener(this);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
    }
    
    public void onClick(View v) {
        if( v.getId() == R.id.likeButton ) {
            // When no network is reported, only a toast is shown and the dialog stays open for
            // another try.
            if( !MainPage.isNetworkAvailable() ) {
                Toast.makeText(mContext, R.string.no_internet_short, Toast.LENGTH_LONG).show();
            } else {
                LikeAppTask likeTask = new LikeAppTask();
                likeTask.execute(this);
                // hide instead of dismiss keeps the dialog's views alive for the task that reads
                // them; onPostExecute dismisses it.
                hide();
            }
        }
    }
    
    private class LikeAppTask extends AsyncTask<Dialog, Void, Void> {
        private Dialog mLikeAppDialog = null;
        private boolean mTweetFailed = false;
        
        protected Void doInBackground(Dialog... dialogs) {
            mLikeAppDialog = dialogs[0];
            EditText likeMessage = (EditText)mLikeAppDialog.findViewById(R.id.likeMessage);
            String str = likeMessage.getText().toString();
            
            CheckBox fb = (CheckBox)mLikeAppDialog.findViewById(R.id.facebook);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // A Facebook post is attempted only when the box is checked, a token is stored and the
            // session is valid; otherwise it is skipped without any message.
            if( fb.isChecked() ) {
                String access_token = prefs.getString("facebook_access_token", null);
                // 0 is passed to setAccessExpires when no expiry is stored.
                long expires = prefs.getLong("facebook_access_expires", 0);
                if( access_token != null ){
                    final Facebook facebook = new Facebook(FacebookOAuthActivity.APP_ID);
                    facebook.setAccessToken(access_token);
                    facebook.setAccessExpires(expires);
                   
                    if( facebook.isSessionValid()) {
                        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                        Bundle params = new Bundle();
                        params.putString("message", str);
                        // AsyncFacebookRunner sends the request on its own thread and reports to
                        // WallPostListener, so this method returns without waiting for Facebook.
                        asyncRunner.request("me/feed", params, "POST",
                                            new WallPostListener(), null);
                    }
                }   
            }
            
            CheckBox twitter = (CheckBox)mLikeAppDialog.findViewById(R.id.twitter);
            if( twitter.isChecked() ) {
                String twitterToken = prefs.getString("twitter_access_token", null);
                String twitterSecret = prefs.getString("twitter_access_secret", null);
                // Both token parts are required. Without them no tweet is sent and mTweetFailed
                // stays false, so no error toast appears.
                if( twitterToken != null && twitterSecret != null ) {
                    try {
                        OAuthService twitterService = new ServiceBuilder()
                            .provider(TwitterApi.class)
                            .apiKey("YOUR_TWITTER_API_KEY")
                            .apiSecret("YOUR_TWITTER_API_SECRET")
                            .callback(TwitterOAuthActivity.CALLBACK)
                            .build();
                        OAuthRequest request = new OAuthRequest(Verb.POST,
                                                                ComposeTweetDialog.API_POST_TWEET);
                        request.addBodyParameter("status", str);
                        Token t = new Token(twitterToken, twitterSecret);
                        twitterService.signRequest(t, request);
                        // A response that is not successful and any exception from building,
                        // signing or sending both set mTweetFailed.
                        mTweetFailed = !request.send().isSuccessful();
                    } catch( Exception e ) {
                        mTweetFailed = true;
                    }
                }
            }
            
            
            return null;
        }
        
        /**
         * Runs on the UI thread once the Twitter attempt has finished; the Facebook request may
         * still be in flight.
         */
        protected void onPostExecute(Void result) {
            mLikeAppDialog.dismiss();
            if( mTweetFailed )
                Toast.makeText(mContext, R.string.tweet_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Every callback is empty, so the result of a wall post, failure included, is never shown to
     * the user.
     */
    private final class WallPostListener implements AsyncFacebookRunner.RequestListener {
        public void onComplete(String response, Object state) {}
        public void onIOException(IOException e, Object state) {}
        public void onFileNotFoundException(FileNotFoundException e, Object state) {}
        public void onMalformedURLException(MalformedURLException e, Object state) {}
        public void onFacebookError(FacebookError e, Object state) {}
    }
}
