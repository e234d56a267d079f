/*
 * Fetches the signed-in user's LinkedIn network updates and replaces the stored feed with them.
 * onCreate reads the saved access token, secret and feed count from the default shared
 * preferences. When both token parts exist it builds a Scribe OAuth service, then calls
 * startDownload, which runs DownloadFeedsTask off the main thread. The task signs a GET to the
 * updates endpoint. On success, onPostExecute clears the feed table, lets handleLinkedInJson turn
 * each supported update into a row, broadcasts an update action and records a hash of the newest
 * update key. Every path ends in stopSelf, so each start does a single fetch.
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
import org.scribe.builder.api.LinkedInApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * A started, unbound service: onBind returns null, and new data is signalled by the broadcast sent
 * after a successful fetch.
 */
public class LinkedInDataService extends Service {

    private SharedPreferences mPrefs = null;
    /**
     * Token and secret come from linkedin_access_token and linkedin_access_secret, and both must
     * be non-null before a request can be signed.
     */
    private String mLinkedInToken = null;
    private String mLinkedInSecret = null;
    /**
     * Stays null until a token pair is found; startDownload treats null as not yet built and
     * retries from preferences.
     */
    private OAuthService mLinkedInService = null;
    /**
     * Kept as a string because it is appended directly into the query; the default 20 gives
     * count=20.
     */
    private String mFeedCount = "20";
    private String API_FIRST_DEGREE = "https://api.linkedin.com/v1/people/~/network/updates";
    private Context mContext = null;
    /**
     * Set from the first entry that handleLinkedInJson parses. It stays null when the response has
     * no values array, and then no last-updated mark is written.
     */
    private String mLastFeedId = null;

    /**
     * If either token part is missing here, mLinkedInService stays null. startDownload then
     * rereads preferences and stops the service if the pair is still absent.
     */
    public void onCreate(){
        super.onCreate();
        mContext = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mFeedCount = mPrefs.getString("linkedin_feed_count", "20");
        mLinkedInToken = mPrefs.getString("linkedin_access_token", null);
        mLinkedInSecret = mPrefs.getString("linkedin_access_secret", null);
        if(mLinkedInToken!=null && mLinkedInSecret!=null){
            mLinkedInService = new ServiceBuilder()
                    .provider(LinkedInApi.class)
                    .apiKey(LinkedInOAuthActivity.APIKEY)
                    .apiSecret(LinkedInOAuthActivity.APISECRET)
                    .callback(LinkedInOAuthActivity.CALLBACK).build();
        }
        startDownload();
    }

    public void onDestroy(){
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Makes sure the OAuth service exists before the task runs. With a null service it rereads
     * both token parts, and if either is null it stops the service instead of starting a task,
     * because signing needs both.
     */
    public void startDownload(){
        if(mLinkedInService==null){
            mLinkedInToken = mPrefs.getString("linkedin_access_token", null);
            mLinkedInSecret = mPrefs.getString("linkedin_access_secret", null);
            if(mLinkedInToken==null || mLinkedInSecret==null){
                stopSelf();
                return;
            }
            mLinkedInService = new ServiceBuilder()
                    .provider(LinkedInApi.class)
                    .apiKey(LinkedInOAuthActivity.APIKEY)
                    .apiSecret(LinkedInOAuthActivity.APISECRET)
                    .callback(LinkedInOAuthActivity.CALLBACK).build();	
        }
        // doInBackground builds its own endpoint, so no arguments are passed to execute.
        DownloadFeedsTask task = new DownloadFeedsTask();
        task.execute();
    }
    
    private class DownloadFeedsTask extends AsyncTask<String, Void, String> {
        
        /**
         * Returns the raw JSON body when the response is successful, or null on a failed status or
         * an OAuthException; null makes onPostExecute stop the service without touching the table.
         * With the default count the request goes to the updates URL followed by
         * ?format=json&count=20.
         */
        protected String doInBackground(String... urls) {
            String string = null;
            String endpoint = API_FIRST_DEGREE;
            endpoint += "?format=json";
            endpoint += "&count=";
            endpoint += mFeedCount;
            try {
                OAuthRequest request = new OAuthRequest(Verb.GET, endpoint);
                // Limits connecting to 5 seconds and reading to 10 seconds.
                request.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
                request.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // The stored pair becomes the access token that signs the request; the service
                // itself only carries the consumer key and secret.
                Token t = new Token(mLinkedInToken, mLinkedInSecret);
                mLinkedInService.signRequest(t, request);
                Response response = request.send();
                if(response.isSuccessful()){
                    string = response.getBody();
                }else{
                    stopSelf();
                }
            }catch (OAuthException e) {
                stopSelf();
            }
            return string;
        }

        @Override
        protected void onPostExecute(String result) { 
            // Runs on the main thread after doInBackground; a null result means the fetch failed,
            // and the service just stops.
            if(result==null)
                stopSelf();
            else{
                // The table is emptied before parsing, so it holds only the latest fetch. A body
                // that fails to parse therefore leaves the table empty.
                DBProvider.instance(mContext).getLinkedInDatabase().clearFeeds();
                handleLinkedInJson(result, false);
                // Sent after the rows are written, so receivers that requery see the new feed; it
                // is sent even when the body held no values.
                Intent intent = new Intent("com.bralalia.mylifetoday.linkedin_feeds_updated");
                sendBroadcast(intent);
                if(mLastFeedId!=null){
                    ContentStatsDatabase cs = new ContentStatsDatabase(getApplicationContext());
                    // Stores the int hash of the newest update key rather than the key itself, and
                    // closes the helper straight away.
                    cs.setLinkedInLastUpdated(mLastFeedId.hashCode());
                    cs.close();
                }
                stopSelf();
            }
        }
    }
    
    /**
     * Joins the two names with one space when both are non-empty, otherwise returns the first name
     * if it is non-empty, otherwise the last name as given. Examples: (Ann, Lee) gives "Ann Lee",
     * (Ann, "") gives "Ann", ("", Lee) gives "Lee", and (null, null) gives null, which later
     * string concatenation prints as "null".
     */
    private String formatName(String fn, String ln){
        String n;
        if(fn!=null && fn.length()>0 && ln!=null && ln.length()>0)
            n = fn + " " + ln;
        else if(fn!=null && fn.length()>0)
            n = fn;
        else
            n = ln;
        return n;
    }
    
    /**
     * Parsing works at two levels. An unreadable top level or a missing values array stores
     * nothing, while a JSONException inside one entry skips only that entry. Rows are inserted
     * only for CONN, STAT, NCON, JGRP and PROF updates.
     */
    private void handleLinkedInJson(String result, boolean addAtTop){
        JSONArray arr;
        int i;
        try {
            JSONObject object = new JSONObject(result);
            if (!object.has("values"))
                return;
            arr = object.getJSONArray("values");
            for (i = 0; i < arr.length(); i++) {
                // Per-entry try block. mLastFeedId is read before anything else, so it is set even
                // if entry 0 is then dropped for a missing field.
                try {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    // The first entry is taken as the most recent update
                    if(i==0)
                        mLastFeedId = jsonObject.getString("updateKey");
                    String updateType = jsonObject.getString("updateType");

                    // CONN becomes one row with an empty screen name; the text names the person
                    // and then each new connection with a headline, e.g. "Ann Lee is now connected
                    // to Bob Ray, Engineer, Cy Dee, Chef".
                    if(updateType.compareTo("CONN")==0){
                        String ts = jsonObject.getString("timestamp");
                        JSONObject updateContent = (JSONObject)jsonObject.get("updateContent");
                        JSONObject person = updateContent.getJSONObject("person");
                        String fn = person.getString("firstName");
                        String ln = person.getString("lastName");
                        String picture = "";
                        if(person.has("pictureUrl"))
                            picture = person.getString("pictureUrl");
                        JSONObject connections = (JSONObject)person.get("connections");
                        JSONArray valuesArr = connections.getJSONArray("values");
                        String txt = formatName(fn, ln) + " is now connected to ";
                        // A separator follows every connection except the last, so name and
                        // headline pairs are joined by ", " with no trailing comma.
                        for(int j=0; j<valuesArr.length(); j++){
                            JSONObject value = valuesArr.getJSONObject(j);
                            String fn_connection = value.getString("firstName");
                            String ln_connection = value.getString("lastName");
                            String headline = value.getString("headline");
                            txt += formatName(fn_connection, ln_connection) + ", " + headline;
                            if(j<valuesArr.length()-1)
                                txt += ", ";
                        }
                        // Only the update key, picture, text and timestamp vary; the like and
                        // comment fields are fixed at false and 0.
                        DBProvider.instance(mContext).getLinkedInDatabase().insertFeed(jsonObject.getString("updateKey"), 
                                "", 
                                picture, 
                                txt, 
                                ts,
                                "", 
                                false, 
                                false, 
                                0, 
                                0);
                    }else if(updateType.compareTo("STAT")==0){
                        String ts = jsonObject.getString("timestamp");
                        // STAT is the only type stored with like and comment data. Counts are read
                        // only when the flags allow it, so a non-likable update stores 0 likes
                        // even if numLikes is present.
                        boolean likable = jsonObject.getBoolean("isLikable");
                        boolean commentable = jsonObject.getBoolean("isCommentable");
                        int numLikes = 0; 
                        if(likable)
                            numLikes = jsonObject.getInt("numLikes");
                        int numComments = 0;
                        // The comment count is taken from updateComments._total, not by counting a
                        // nested list.
                        if(commentable){
                            JSONObject updateComments = (JSONObject)jsonObject.get("updateComments");
                            numComments = updateComments.getInt("_total");
                        }
                        JSONObject updateContent = (JSONObject)jsonObject.get("updateContent");
                        JSONObject person = updateContent.getJSONObject("person");
                        String fn = person.getString("firstName");
                        String ln = person.getString("lastName");
                        String picture = "";
                        if(person.has("pictureUrl"))
                            picture = person.getString("pictureUrl");
                        String currentStatus = person.getString("currentStatus");
                        // Unlike the other types, the formatted name goes into screen_name and the
                        // status itself is the feed text.
                        DBProvider.instance(mContext).getLinkedInDatabase().insertFeed(jsonObject.getString("updateKey"), 
                                formatName(fn, ln), 
                                picture, 
                                currentStatus, 
                                ts,
                                "", 
                                likable, 
                                commentable, 
                                numLikes, 
                                numComments);
                    }else if(updateType.compareTo("NCON")==0){
                        String ts = jsonObject.getString("timestamp");
                        JSONObject updateContent = (JSONObject)jsonObject.get("updateContent");
                        JSONObject person = updateContent.getJSONObject("person");
                        String fn = person.getString("firstName");
                        String ln = person.getString("lastName");
                        String picture = "";
                        if(person.has("pictureUrl"))
                            picture = person.getString("pictureUrl");
                        // Example: "Ann Lee is a new connection".
                        String txt = formatName(fn, ln) + " is a new connection";
                        DBProvider.instance(mContext).getLinkedInDatabase().insertFeed(jsonObject.getString("updateKey"), 
                                "", 
                                picture, 
                                txt, 
                                ts,
                                "", 
                                false,
                                false, 
                                0, 
                                0);
                    }else{
                        // In this chain only JGRP and PROF produce a row; the other listed types
                        // store nothing.
                        if(updateType.compareTo("SHAR")==0){
                        }else if(updateType.compareTo("VIRL")==0){
                        }else if(updateType.compareTo("JGRP")==0){
                            String ts = jsonObject.getString("timestamp");
                            JSONObject updateContent = (JSONObject)jsonObject.get("updateContent");
                            JSONObject person = updateContent.getJSONObject("person");
                            String fn = person.getString("firstName");
                            String ln = person.getString("lastName");
                            String picture = "";
                            if(person.has("pictureUrl"))
                                picture = person.getString("pictureUrl");
                            JSONObject memberGroups = (JSONObject)person.get("memberGroups");
                            JSONArray groups = memberGroups.getJSONArray("values");
                            // Group names are joined by a bare comma, so groups A and B give
                            // "A,B".
                            String groupList = "";
                            for(int j=0; j<groups.length(); j++){
                                JSONObject value = groups.getJSONObject(j);
                                groupList += value.getString("name");
                                if(j<groups.length()-1)
                                    groupList += ",";
                            }
                            String txt;
                            // One group gives "Ann Lee joined the group A", and more give "Ann Lee
                            // has joined the groups A,B". An empty group list also takes the
                            // plural wording, with nothing after it.
                            if(groups.length()==1)
                                txt = formatName(fn, ln) + " joined the group " + groupList;
                            else
                                txt = formatName(fn, ln) + " has joined the groups " + groupList;
                                
                            DBProvider.instance(mContext).getLinkedInDatabase().insertFeed(jsonObject.getString("updateKey"), 
                                    "", 
                                    picture, 
                                    txt, 
                                    ts,
                                    "", 
                                    false,
                                    false, 
                                    0, 
                                    0);
                        }else if(updateType.compareTo("QSTN")==0){
                        }else if(updateType.compareTo("ANSW")==0){
                        }else if(updateType.compareTo("APPS")==0){
                        }else if(updateType.compareTo("APPM")==0){
                        }else if(updateType.compareTo("PICU")==0){
                        }else if(updateType.compareTo("PROF")==0){
                            String ts = jsonObject.getString("timestamp");
                            JSONObject updateContent = (JSONObject)jsonObject.get("updateContent");
                            JSONObject person = updateContent.getJSONObject("person");
                            String fn = person.getString("firstName");
                            String ln = person.getString("lastName");
                            String picture = "";
                            if(person.has("pictureUrl"))
                                picture = person.getString("pictureUrl");
                            // Example: "Ann Lee has an updated profile".
                            String txt = formatName(fn, ln) + " has an updated profile";
                            DBProvider.instance(mContext).getLinkedInDatabase().insertFeed(jsonObject.getString("updateKey"), 
                                    "", 
                                    picture, 
                                    txt, 
                                    ts,
                                    "", 
                                    false,
                                    false, 
                                    0, 
                                    0);
                        }else if(updateType.compareTo("PRFX")==0){
                        }else if(updateType.compareTo("PREC")==0){
                        }else if(updateType.compareTo("JOBP")==0){
                        }else if(updateType.compareTo("CMPY")==0){
                        }else if(updateType.compareTo("MSFC")==0){
                        }
                    }

                } catch (JSONException e) {
                    // The error is only printed, and the loop goes on with the next entry.
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
