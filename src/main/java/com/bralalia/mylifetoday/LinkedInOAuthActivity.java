/*
 * Runs the OAuth 1.0a sign-in for LinkedIn in a WebView and returns the access token pair to the
 * calling activity. onCreate shows a progress dialog, builds the Scribe service and starts
 * LinkedInAuthTask, which gets a request token off the main thread and then loads the
 * authorization page. When the page redirects to the callback, a worker thread exchanges the
 * request token and verifier for an access token. It then sets RESULT_OK with access_token and
 * access_secret extras, or RESULT_CANCELED on failure, and finishes. mRequestToken links the two
 * steps, so the exchange has to follow the task.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedInOAuthActivity extends Activity {

    /**
     * Consumer key, secret and callback, shared with LinkedInDataService, which builds its own
     * service from them to sign feed requests.
     */
    static final String APIKEY = "YOUR_LINKEDIN_API_KEY";
    static final String APISECRET = "YOUR_LINKEDIN_API_SECRET";
    static final String CALLBACK = "oauth://linkedin";
    
    private WebView mWebView = null;
    private OAuthService mService = null;
    /**
     * Written by the background task and read by the callback thread; the access-token exchange
     * needs this same request token.
     */
    private Token mRequestToken = null;
    private ProgressDialog mProgressDialog = null;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.linkedin_oauth);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);
        // The dialog closes when a page finishes, when progress reaches 100, or when no
        // authorization URL is obtained.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();
        mService = new ServiceBuilder()
        .provider(LinkedInApi.class)
        .apiKey(APIKEY)
        .apiSecret(APISECRET)
        .callback(CALLBACK).build();
        mWebView = (WebView)findViewById(R.id.linkedin_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        LinkedInAuthTask task = new LinkedInAuthTask();
        task.execute();
    }
    
    private class LinkedInAuthTask extends AsyncTask<Void, Void, String> {
        
        protected String doInBackground(Void... params) {
            String authURL = null;
            try {
                // Both calls go over the network, which is why they run off the main thread; an
                // OAuthException leaves authURL null.
                mRequestToken = mService.getRequestToken();
                authURL = mService.getAuthorizationUrl(mRequestToken);
            } catch (OAuthException e) {
                e.printStackTrace();
            }
            return authURL;
        }

        @Override
        protected void onPostExecute(String authURL) {
            // Without an authorization URL there is nothing to show, so the dialog is closed and
            // the activity ends with RESULT_CANCELED.
            if (authURL == null) {
                mProgressDialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        	mWebView.setWebChromeClient(new WebChromeClient() {
        		public void onProgressChanged(WebView view, int progress) {
        			if(progress==100){
        			    if(mProgressDialog.isShowing())
        			        mProgressDialog.dismiss();
        			}
        		}
        	});

            mWebView.setWebViewClient(new WebViewClient() {
                
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    if (url.startsWith("oauth")) {
                        mWebView.setVisibility(View.GONE);
                        final String callbackUrl = url;
                        Thread t1 = new Thread() {
                            public void run() {
                                try {
                                    String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
                                    Verifier v = new Verifier(verifier);
                                    Token accessToken = mService.getAccessToken(mRequestToken, v);
                                    Intent intent = new Intent();	        
                                    intent.putExtra("access_token", accessToken.getToken());
                                    intent.putExtra("access_secret", accessToken.getSecret());
                                    setResult(RESULT_OK, intent);
                                } catch (RuntimeException e) {
                                    // A refused sign-in has no verifier, and a failed exchange throws
                                    e.printStackTrace();
                                    setResult(RESULT_CANCELED);
                                }
                                finish();
                            }
                        };
                        t1.start();
                    }
                    // Returning false lets the WebView go on loading every URL itself, including
                    // the callback.
                    return false;
                }
                
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Closing after each page means the dialog goes away even if progress never
                    // reports 100.
                    mProgressDialog.dismiss();
                }
            });
            mWebView.loadUrl(authURL);
        }
    }
}
