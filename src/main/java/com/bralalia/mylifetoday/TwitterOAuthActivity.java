/*
 * Runs Twitter's OAuth 1.0a sign-in. onCreate builds a scribe service and starts a task that
 * fetches a request token off the UI thread and loads its authorization URL in a web view. The web
 * view client watches for the callback URL; when it appears, a thread exchanges the request token
 * and the URL's oauth_verifier for an access token, starts LifeTodayActivity with it and finishes
 * this activity. mRequestToken is written by the task and read by that thread, so the exchange
 * depends on the task having finished first. If no request token can be obtained, the activity
 * just finishes.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Twitter's OAuth 1.0a sign-in in a web view. The token pair goes back to LifeTodayActivity, which
 * reads it in onNewIntent (extras from=twitter, access_token, access_secret).
 */
public class TwitterOAuthActivity extends Activity {

    /**
     * The web view never loads this: its client intercepts any url that starts with this prefix.
     */
    static final String CALLBACK = "tweet-on-twitter-from-bralalia-mlt:///";

    private WebView mWebView = null;
    private OAuthService mService = null;
    private Token mRequestToken = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Reuses the linkedin_oauth layout and its web view.
        setContentView(R.layout.linkedin_oauth);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);
        mService = new ServiceBuilder()
        .provider(TwitterApi.class)
        .apiKey("YOUR_TWITTER_CONSUMER_KEY")
        .apiSecret("YOUR_TWITTER_CONSUMER_SECRET")
        .callback(CALLBACK).build();
        mWebView = (WebView)findViewById(R.id.linkedin_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        new TwitterAuthTask().execute();
    }

    private class TwitterAuthTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... params) {
            try {
                mRequestToken = mService.getRequestToken();
                return mService.getAuthorizationUrl(mRequestToken);
            } catch (OAuthException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authURL) {
            if (authURL == null) {
                finish();
                return;
            }
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the web view load every other page itself, including
                    // the steps of the sign-in form.
                    if (!url.startsWith(CALLBACK)) {
                        return false;
                    }
                    // Hidden so that the callback page is never shown.
                    mWebView.setVisibility(View.GONE);
                    final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    // The access-token exchange is a network call, so it runs on its own thread
                    // rather than the UI thread.
                    new Thread() {
                        public void run() {
                            try {
                                Token accessToken = mService.getAccessToken(mRequestToken, new Verifier(verifier));
                                Intent intent = new Intent(TwitterOAuthActivity.this, LifeTodayActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses a running LifeTodayActivity,
                                // removes the activities above it and hands it this intent instead
                                // of creating a new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("from", "twitter");
                                intent.putExtra("access_token", accessToken.getToken());
                                intent.putExtra("access_secret", accessToken.getSecret());
                                startActivity(intent);
                            } catch (RuntimeException e) {
                                // A refused sign-in has no verifier, and a failed exchange throws
                                e.printStackTrace();
                            }
                            // Finishes whether or not the exchange succeeded, so a failed sign-in
                            // returns to the previous screen.
                            finish();
                        }
                    }.start();
                    return true;
                }
            });
            // Loading starts only after the client is set, so the callback can't slip past it.
            mWebView.loadUrl(authURL);
        }
    }
}
