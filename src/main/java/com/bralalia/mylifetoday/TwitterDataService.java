/*
 * Refreshes the stored tweets once per service start. onCreate reads the tweet count and the
 * access token pair from the default shared preferences and stops at once if either part of the
 * pair is missing. Otherwise an AsyncTask signs a home-timeline request with scribe's OAuth
 * service off the UI thread. Back on the UI thread it replaces the stored tweets with the
 * response, broadcasts tweets_updated and stops. A failed request stores nothing and sends no
 * broadcast, and the service stops in every case.
 */
package com.bralalia.mylifetoday;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Fetches the home timeline with the stored token pair into TweetsDatabase, then broadcasts
 * tweets_updated and stops. Without a token pair it stops at once.
 */
public class TwitterDataService extends Service {

    private String API_HOME_TIMELINE = "https://api.twitter.com/1.1/statuses/home_timeline.json";
    private SharedPreferences mPrefs = null;
    private String mTwitterToken = null;
    private String mTwitterSecret = null;
    private String mTweetCount = "20";
    private Context mContext = null;

    public void onCreate() {
        super.onCreate();
        mContext = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // tweet_count is a string preference that is appended to the query unchanged, so "20"
        // gives "?count=20".
        mTweetCount = mPrefs.getString("tweet_count", "20");
        mTwitterToken = mPrefs.getString("twitter_access_token", null);
        mTwitterSecret = mPrefs.getString("twitter_access_secret", null);
        if (mTwitterToken == null || mTwitterSecret == null) {
            stopSelf();
            return;
        }
        // onCreate runs once per service instance, so further start requests while the task runs
        // don't begin a second download.
        new DownloadTweetsTask().execute();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DownloadTweetsTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... params) {
            OAuthService service = new ServiceBuilder()
                    .provider(TwitterApi.class)
                    .apiKey("YOUR_TWITTER_CONSUMER_KEY")
                    .apiSecret("YOUR_TWITTER_CONSUMER_SECRET")
                    .callback(TwitterOAuthActivity.CALLBACK).build();
            try {
                OAuthRequest request = new OAuthRequest(Verb.GET, API_HOME_TIMELINE + "?count=" + mTweetCount);
                // 5 s to connect and 10 s to read bound how long the background task can wait on
                // the network.
                request.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
                request.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // The OAuth signature is built from the stored token and secret.
                service.signRequest(new Token(mTwitterToken, mTwitterSecret), request);
                Response response = request.send();
                // An unsuccessful status falls through to return null, as does an OAuthException.
                if (response.isSuccessful()) {
                    return response.getBody();
                }
            } catch (OAuthException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // Runs on the UI thread after the background work, so the tweets are stored before
                // the broadcast tells receivers to read them.
                storeTweets(result);
                sendBroadcast(new Intent("com.bralalia.mylifetoday.tweets_updated"));
            }
            stopSelf();
        }
    }

    /**
     * The body must parse as a JSON array; if it doesn't, the old tweets stay, because clearTweets
     * runs only after parsing succeeds. If an entry lacks a required field, the tweets inserted
     * before it are kept and the rest are dropped.
     */
    private void storeTweets(String result) {
        TweetsDatabase db = DBProvider.instance(mContext).getTwitterDatabase();
        try {
            JSONArray tweets = new JSONArray(result);
            db.clearTweets();
            for (int i = 0; i < tweets.length(); i++) {
                JSONObject tweet = tweets.getJSONObject(i);
                JSONObject user = tweet.getJSONObject("user");
                String id = tweet.getString("id_str");
                String screenName = user.getString("screen_name");
                // optString gives an empty picture url when it is missing, and optBoolean gives
                // false for missing flags. The status link is the profile path followed by
                // /status/ and the id.
                db.insertTweet(id, screenName, user.optString("profile_image_url"), tweet.getString("text"),
                        tweet.getString("created_at"), "https://twitter.com/" + screenName + "/status/" + id,
                        tweet.optBoolean("retweeted"), tweet.optBoolean("favorited"));
                // The first entry is the newest tweet
                if (i == 0) {
                    ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
                    // Stores the hash of the newest id string, not the id itself, so the stored
                    // value can only show whether the newest tweet changed.
                    cs.setTwitterLastUpdated(id.hashCode());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
