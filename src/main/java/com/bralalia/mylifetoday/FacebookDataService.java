/*
 * Fetches the news feed and the friend list through the Facebook SDK in the background and stores
 * both through DBProvider. onCreate starts an asynchronous FQL multiquery for recent posts and
 * their authors' names, and also a friends request unless one succeeded within the last day. Each
 * callback saves its data, broadcasts an update intent and sets its completion flag. Whichever of
 * the two callbacks finishes second stops the service.
 */
package com.bralalia.mylifetoday;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDataService extends Service
{
  /**
   * One day, 86,400,000 ms, between friend list fetches.
   */
  private static long friendFetchDelay = DateUtils.DAY_IN_MILLIS;

  private SharedPreferences mPrefs = null;
  /**
   * The two callbacks run independently, so each checks the other's flag before calling stopSelf.
   */
  private boolean mFeedFetchComplete = false;
  private boolean mFriendFetchComplete = false;
  /**
   * post_id of the first (newest) feed row; its hash is stored as the feed's last-updated marker.
   */
  private String mLastFeedId = null;
  private Context mContext = null;
  /**
   * Appended as text to the query's LIMIT clause.
   */
  private String mFeedCount = "20";

  @Override
  public void onCreate()
  {
    super.onCreate();

    mContext = this;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    mFeedCount = mPrefs.getString("facebook_feed_count", "20");

    JSONObject jsonFQL = new JSONObject();

    // Newest posts first, limited to mFeedCount. "query2" selects from "#query1", so it returns
    // the name and uid of each post's actor.
    String queryStr = "SELECT post_id, actor_id, type, message, description, likes, comments, permalink, attachment, created_time FROM stream "
                    + "WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') AND is_hidden=0 ORDER BY created_time DESC LIMIT "
                    + mFeedCount;

    try
    {
      jsonFQL.put("query1", queryStr);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      stopSelf();
      return;
    }

    try
    {
      jsonFQL.put("query2", "SELECT name, uid FROM user WHERE uid IN (SELECT actor_id FROM #query1)");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      stopSelf();
      return;
    }

    Bundle params = new Bundle();
    // The "q" parameter carries both named queries as one JSON object, so both run in a single
    // request.
    params.putString("q", jsonFQL.toString());

    /* make the API call */
    Session session = Session.getActiveSession();
    Request requestFeed = new Request(
        session,
        "/fql",                         
        params,                              
        HttpMethod.GET,                      
        new Request.Callback()
        {                 
          public void onCompleted(Response response)
          {
            processFeedResponse(response);
          }
        });
    // Returns at once; processFeedResponse runs when the response arrives.
    Request.executeBatchAsync(requestFeed);

    // friends are refetched at most once per friendFetchDelay
    long lastFetch = mPrefs.getLong("friend_fetch_stamp", 0);
    // A stamp of 0 means never fetched. Otherwise, if stamp + 86,400,000 is still ahead of now,
    // the fetch is skipped and the friend side is marked done, so the feed callback alone stops
    // the service.
    if (lastFetch != 0 && lastFetch + friendFetchDelay > System.currentTimeMillis())
      mFriendFetchComplete = true;
    else
    {
      Bundle bundle = new Bundle();
      bundle.putString("fields", "name,birthday");
      Request requestFriends = new Request(
          session,
          "me/friends",                         
          bundle,                              
          HttpMethod.GET,                      
          new Request.Callback()
          {                 
            public void onCompleted(Response response)
            {
              processFriendResponse(response);
            }
          });
      Request.executeBatchAsync(requestFriends);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent arg0)
  {
    // Started only, never bound.
    return null;
  }

  /**
   * A missing graph object is turned into a JSONException so that it takes the same stop path as a
   * parse error. The friends table is cleared and then fully refilled.
   */
  public void processFriendResponse(Response response)
  {
    try {
    	GraphObject go = response.getGraphObject();
    	if (go == null) throw new JSONException(String.valueOf(response.getError()));
        JSONArray d = go.getInnerJSONObject().getJSONArray("data");
   
      DBProvider.instance(mContext).getFriendsDatabase().clearFriends();

      for (int i = 0; i < d.length(); i++)
      {
        JSONObject obj = d.getJSONObject(i);

        String id = "";
        String name = "";
        String bday = "";
        
        // The fields are read in order, and the first missing one ends the reads. For example, a
        // friend with no birthday is still inserted with its id and name and an empty birthday.
        try {
          id = obj.getString("id");
          name = obj.getString("name");
          bday = obj.getString("birthday");
        } catch (Exception e) {}

        DBProvider.instance(mContext).getFriendsDatabase().insertFriend(id, name, bday);
      }

      Intent intent = new Intent("com.bralalia.mylifetoday.friends_updated");
      sendBroadcast(intent);

      // The timestamp is written only after a fully parsed response, so a failed fetch is retried
      // on the next start.
      mFriendFetchComplete = true;
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putLong("friend_fetch_stamp", System.currentTimeMillis());
      editor.commit();
      if (mFeedFetchComplete)
        stopSelf();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      stopSelf();
    }
  }

  /**
   * The response data must hold exactly two entries, named "query1" and "query2" in that order.
   * Any other length skips storage but still broadcasts. The code after the catch runs on both
   * success and error.
   */
  private void processFeedResponse(Response response)
  {
    try
    {
    	GraphObject go = response.getGraphObject();
    	if (go == null) throw new JSONException(String.valueOf(response.getError()));
        JSONArray d = go.getInnerJSONObject().getJSONArray("data");
      if (d.length() == 2)
      {
        JSONObject query1Obj = d.getJSONObject(0);
        JSONObject query2Obj = d.getJSONObject(1);

        String n1 = null;
        if (query1Obj.has("name"))
          n1 = query1Obj.getString("name");
        if (query1Obj.has("fql_result_set") && n1.equals("query1"))
        {
          JSONArray d1 = query1Obj.getJSONArray("fql_result_set");
          // Feed rows are inserted before updateFeed applies the actor names.
          processFeedResults(d1);
        }

        String n2 = null;
        if (query2Obj.has("name"))
          n2 = query2Obj.getString("name");
        if (query2Obj.has("fql_result_set") && n2.equals("query2"))
        {
          JSONArray d2 = query2Obj.getJSONArray("fql_result_set");
          processNameResults(d2);
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      stopSelf();
    }

    Intent intent = new Intent("com.bralalia.mylifetoday.facebook_feeds_updated");
    sendBroadcast(intent);

    if (mLastFeedId != null)
    {
      ContentStatsDatabase cs = new ContentStatsDatabase(getApplicationContext());
      cs.setFacebookLastUpdated(mLastFeedId.hashCode());
      cs.close();
    }

    mFeedFetchComplete = true;
    if (mFriendFetchComplete)
      stopSelf();
  }

  /**
   * Replaces every stored feed row. A JSON error on one post skips only that post, because the
   * insert sits inside the same try block.
   */
  private void processFeedResults(JSONArray feedArr)
  {
    DBProvider.instance(mContext).getFacebookDatabase().clearFeeds();

    for (int i = 0; i < feedArr.length(); i++)
    {
      FacebookFeedItem item = new FacebookFeedItem();
      try
      {
        JSONObject jsonObj = feedArr.getJSONObject(i);

        if (jsonObj.has("type"))
          item.feed_type = jsonObj.getString("type").trim();

        if (jsonObj.has("post_id"))
          item.feed_id = jsonObj.getString("post_id").trim();

        // This read has no has() guard, so a missing post_id on the first post throws and that
        // post is skipped.
        if (i == 0)
          mLastFeedId = jsonObj.getString("post_id").trim();
        
        if (jsonObj.has("actor_id"))
        	item.from_id = jsonObj.getString("actor_id").trim();

        if (jsonObj.has("message"))
          item.feed_message = jsonObj.getString("message").trim();

        if (jsonObj.has("description"))
          item.feed_description = jsonObj.getString("description").trim();

        if (jsonObj.has("created_time"))
          item.feed_created_time = jsonObj.getString("created_time").trim();

        if (jsonObj.has("likes"))
        {
          JSONObject likesObj = jsonObj.getJSONObject("likes");
          if (likesObj.has("count"))
            item.feed_like_count = likesObj.getInt("count");
        }

        if (jsonObj.has("comments"))
        {
          JSONObject commentsObj = jsonObj.getJSONObject("comments");
          if (commentsObj.has("count"))
            item.feed_comment_count = commentsObj.getInt("count");
        }

        if (jsonObj.has("attachment"))
        {
          JSONObject attachmentObj = jsonObj.getJSONObject("attachment");

          if (attachmentObj.has("media"))
          {
            JSONArray mediaObj = attachmentObj.getJSONArray("media");
            if (mediaObj.length() > 0)
            {
              JSONObject firstMediaObj = mediaObj.getJSONObject(0);
              if (firstMediaObj != null)
              {
                if (firstMediaObj.has("src"))
                  item.feed_picture = firstMediaObj.getString("src").trim();
                
	              // When a media entry has both a video and a photo, the photo's link overwrites
	              // the video's.
	              if (firstMediaObj.has("video"))
	              {
	            	  JSONObject videoObj = firstMediaObj.getJSONObject("video");
	            	  item.feed_link = videoObj.getString("source_url");
	              }

	              if (firstMediaObj.has("photo"))
	              {
	            	  // link to the larger version of the thumbnail
	            	  String pictureSource = firstMediaObj.getString("src").trim();
	            	  pictureSource = pictureSource.replace("_s.jpg", "_n.jpg");
	            	  item.feed_link = pictureSource;
	              }
              }
            }
          }

          // Joins the non-empty trimmed name, caption and description with "<br>". For example, a
          // name "A" and a description "B" give "A<br>B". Posts without an attachment keep a null
          // caption.
          item.feed_caption = "";
          if (attachmentObj.has("name"))
          {
            String attachmentName = attachmentObj.getString("name").trim();
            if (attachmentName.length() > 0)
              item.feed_caption += attachmentName;
          }
          if (attachmentObj.has("caption"))
          {
            String attachmentCaption = attachmentObj.getString("caption").trim();
            if (attachmentCaption.length() > 0)
            {
              if (item.feed_caption.length() > 0) item.feed_caption += "<br>";
              item.feed_caption += attachmentCaption;
            }
          }
          if (attachmentObj.has("description"))
          {
            String attachmentDescription = attachmentObj.getString("description").trim();
            if (attachmentDescription.length() > 0)
            {
              if (item.feed_caption.length() > 0) item.feed_caption += "<br>";
              item.feed_caption += attachmentDescription;
            }
          }
        }

        DBProvider.instance(mContext).getFacebookDatabase().insertFeed(item);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Entries lacking either "name" or "uid" are skipped; a parse error on one entry is logged and
   * the loop goes on.
   */
  private void processNameResults(JSONArray nameArr)
  {
    for (int i = 0; i < nameArr.length(); i++)
    {
      try
      {
        JSONObject jsonObj = nameArr.getJSONObject(i);

        if (jsonObj.has("name") && jsonObj.has("uid"))
          DBProvider.instance(mContext).getFacebookDatabase().updateFeed(jsonObj.getString("uid"), jsonObj.getString("name"));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
}
