/*
 * Lets the user write a tweet of at most 140 characters and posts it to Twitter's statuses/update
 * endpoint. A counter beside the text shows how many characters are left. The constructor reads
 * the stored Twitter access token and secret and builds a Scribe OAuth service only when both are
 * present. The Tweet button hides the dialog and runs ComposeTweetTask, which signs and sends the
 * POST in the background. On success the task waits and then starts TwitterDataService, and it
 * dismisses the dialog when done. Failures show a toast posted to the UI thread, so the dialog's
 * context must be an Activity.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class ComposeTweetDialog extends Dialog implements View.OnClickListener {
    public static String API_POST_TWEET = "https://api.twitter.com/1.1/statuses/update.json";

    private Context mContext = null;
    private EditText mTweetTxt = null;
    private TextView mTxtCount = null;

    private SharedPreferences mPrefs = null;

    private String mTwitterToken  = null;
    private String mTwitterSecret = null;
    private OAuthService mTwitterService = null;

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            // Shows the characters left. For example, 30 typed characters display "110". With the
            // 140-character LengthFilter on the field, the value stays between 0 and 140.
            mTxtCount.setText(String.valueOf(140 - s.length()));
        }
        public void afterTextChanged(Editable s) {
        }
    };

    public ComposeTweetDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.compose_tweet_dialog);
        setTitle(R.string.compose_tweet);

        mTweetTxt = (EditText) findViewById(R.id.tweetText);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(140);
        mTweetTxt.setFilters(filterArray);
        mTweetTxt.addTextChangedListener(mTextEditorWatcher);

        mTxtCount = (TextView) findViewById(R.id.textCount);

        Button tweetBt = (Button) findViewById(R.id.tweetButton);
        tweetBt.setOnClickListener(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mTwitterToken  = mPrefs.getString("twitter_access_token", null);
        mTwitterSecret = mPrefs.getString("twitter_access_secret", null);

        // When signed out, the constructor returns early. mTwitterService stays null, which
        // onClick treats as a failure, and the window layout below is not applied.
        if(mTwitterToken == null || mTwitterSecret == null) {
            /* Not signed in */
            return;
        }

        mTwitterService = new ServiceBuilder()
                        .provider(TwitterApi.class)
                        .apiKey("YOUR_TWITTER_API_KEY")
                        .apiSecret("YOUR_TWITTER_API_SECRET")
                        .callback(TwitterOAuthActivity.CALLBACK)
                        .build();
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The text passes through the length filter, so anything past 140 characters is cut off. The
     * caret is then placed at the end.
     */
    public void setInitText(String txt) {
        mTweetTxt.setText(txt);
        mTweetTxt.setSelection(mTweetTxt.length());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tweetButton) {
            // With no OAuth service, the user sees the error toast and the dialog closes without
            // any request.
            if(mTwitterService == null) {
                tweetFailure();
                dismiss();
            } else if(!MainPage.isNetworkAvailable()) {
                Toast.makeText(mContext, R.string.no_internet_short, Toast.LENGTH_LONG).show();
            } else {
                ComposeTweetTask tweetTask = new ComposeTweetTask();
                tweetTask.execute(this);
                // The dialog is hidden, not dismissed, so the background task can still read its
                // text field. onPostExecute dismisses it afterwards.
                hide();
                Toast.makeText(mContext, R.string.tweet_started, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from both the UI thread and the task's background thread, so the toast is always
     * posted through runOnUiThread.
     */
    private void tweetFailure() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), R.string.tweet_error, Toast.LENGTH_SHORT)
                    .show();
            }
        });
    }

    /* Compose tweet asynchronously */
    private class ComposeTweetTask extends AsyncTask<Dialog, Void, Void> {
        private Dialog mComposeTweetDialog = null;

        @Override
        protected Void doInBackground(Dialog... arg) {
            mComposeTweetDialog = arg[0];

            EditText tweetTxt   = (EditText)mComposeTweetDialog.findViewById(R.id.tweetText);
            String statusStr = tweetTxt.getText().toString();

            final OAuthRequest request = new OAuthRequest(Verb.POST, API_POST_TWEET);
            request.addBodyParameter("status", statusStr);
            // Uses the token and secret read when the dialog was built, not values stored since
            // then.
            final Token t = new Token(mTwitterToken, mTwitterSecret);

            mTwitterService.signRequest(t, request);
            Response response;

            try {
                // Any exception from sending is caught and reported. Returning null still leads to
                // onPostExecute, so the dialog is dismissed on this path too.
                response = request.send();
            } catch (Exception e) {
                e.printStackTrace();
                tweetFailure();
                return null;
            }

            if (response.isSuccessful()) {
                // Blocks only this background thread for 3 seconds. The dialog stays hidden but
                // not dismissed until the service has been started.
                try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); };
                mContext.startService(new Intent(TwitterDataService.class.getName()));
            } else {
                tweetFailure();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Runs on the UI thread after every path through doInBackground, success or failure.
            mComposeTweetDialog.dismiss();
        }
    }
}
