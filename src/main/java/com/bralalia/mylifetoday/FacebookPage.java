/*
 * Builds the Facebook tab: a list of stored feed entries read through one cursor from the feeds
 * database, plus header actions for posting a status or a gallery photo. FacebookFeedsAdapter
 * binds each row itself and shares that cursor, moving it both while drawing and when a photo,
 * like or comment is tapped. A broadcast receiver requeries the cursor when feeds are updated.
 * Likes go out through the Facebook SDK on background threads and report errors through
 * displayError. The owner must call cleanup when the page is discarded, to unregister the receiver
 * and close the cursor.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPage extends RelativeLayout
{
	private ListView mFacebookList = null;
	private SimpleCursorAdapter mFacebookListAdapter = null;
	private Context mContext = null;
	/**
	 * The adapter holds this same cursor as its c field, so the requery in FacebookUpdateReceiver
	 * and the close in cleanup affect both.
	 */
	private Cursor	mFeedsCursor = null;
	private FacebookUpdateReceiver mReceiver = null;
	
	/**
	 * With Facebook enabled this opens the status dialog. Otherwise a non-cancelable alert offers
	 * sign-in or close, the same alert that setFilePath shows.
	 */
	private View.OnClickListener facebookTitleListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (MainPage.isFacebookEnabled())
			{
				FacebookPostStatusDialog dialog = new FacebookPostStatusDialog(mContext, FacebookPostStatusDialog.STATUS_TYPE);
				dialog.show();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.fb_compose_error)
				       .setCancelable(false)
				       .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) 
				           { 
				        	   // getContext() returns the context given to the constructor, so the
				        	   // page must live inside LifeTodayActivity or this cast throws
				        	   // ClassCastException.
				        	   LifeTodayActivity lifeActivity = (LifeTodayActivity) getContext();
				        	   lifeActivity.startFacebookSignin();
				           }
				       })
				       .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};
	
	private View.OnClickListener facebookPhotoTitleListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The picked image comes back to the hosting activity's onActivityResult under
			// GALLERY_SELECT_RESULT_CODE, not to this view.
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity)getContext()).startActivityForResult( i , LifeTodayActivity.GALLERY_SELECT_RESULT_CODE);
		}
	};
	
	public FacebookPage(Context context) 
	{
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is added as a child before any findViewById call below, because every id
		// looked up here lives inside it.
		View view = inflater.inflate(R.layout.facebook_page, null);
	    addView(view);
	    
	    mFeedsCursor = DBProvider.instance(context).getFacebookDatabase().getFeeds();
	    
	    IntentFilter filter = new IntentFilter("com.bralalia.mylifetoday.facebook_feeds_updated");
		mReceiver = new FacebookUpdateReceiver();
		// A receiver is registered on each construction and is unregistered only in cleanup, so
		// each page needs exactly one cleanup call.
		mContext.registerReceiver(mReceiver, filter);
	    
	    TextView facebookTitle = (TextView) findViewById(R.id.facebookTitleUpdateStatus);
		facebookTitle.setOnClickListener(facebookTitleListener);
		
		TextView facebookPhotoTitle = (TextView) findViewById(R.id.facebookTitlePhotoPost);
		facebookPhotoTitle.setOnClickListener(facebookPhotoTitleListener);
		
		mFacebookList = (ListView) findViewById(R.id.facebookList);
		mFacebookList.setEmptyView(findViewById(R.id.facebookListEmpty));
		
		// The mappings are empty because getView binds every field itself; SimpleCursorAdapter
		// only supplies the cursor and the row count.
		String[] from = new String[] {};
		int[] to = new int[] {};
		mFacebookListAdapter = new FacebookFeedsAdapter(this, context, R.layout.facebook_photo_list_item, mFeedsCursor, from, to);
		
		mFacebookList.setAdapter(mFacebookListAdapter);
	}

	/**
	 * Call this once: a second call makes unregisterReceiver throw IllegalArgumentException, and
	 * after the close the adapter's cursor can no longer be read.
	 */
	public void cleanup()
	{
		mContext.unregisterReceiver(mReceiver);
		mFeedsCursor.close();
	}
	
	/**
	 * A row's child views are looked up once, when the row is inflated, and kept in its tag, so
	 * recycled rows skip findViewById.
	 */
	class ViewHolder 
	{
        ImageView profileImage;
        TextView likesAndComments;
        TextView facebookMessage;
        ImageView facebookPhoto;
        TextView captionMessage;
        TextView feedDate;
        TextView like;
        TextView comment;
    }
	
	/**
	 * Replaces getView entirely. Its c is the same cursor as mFeedsCursor, so a requery shows up
	 * here without swapping cursors.
	 */
	private class FacebookFeedsAdapter extends SimpleCursorAdapter 
	{
		    private FacebookPage mFacebookPage = null;
		    private LayoutInflater mInflater = null;
		    private ImageLoader mImageLoader = null;
		    private Cursor c;
		    /**
		     * One listener serves every row. It takes the tapped view's parent as the row, moves
		     * the cursor there and, when the value is non-null, opens that feed's link column (not
		     * its picture URL) in a browser.
		     */
		    private OnClickListener mPhotoListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = mFacebookPage.mFacebookList.getPositionForView((View) v.getParent());
					c.moveToPosition(position);
					String pictureLink = c.getString(FacebookFeedsDatabase.FB_FEED_LINK_COLUMN);
					if (pictureLink != null)
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pictureLink));
						mContext.startActivity(browserIntent);
					}
				}
			};
			
			private OnClickListener mLikeListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Only network availability is checked here; the session checks happen later,
					// in FacebookLikeTask and publishStorylike.
					if (!MainPage.isNetworkAvailable())
					{
						Toast.makeText(mContext, R.string.no_internet_short, Toast.LENGTH_LONG).show();
					}
					else
					{
						int position = mFacebookPage.mFacebookList.getPositionForView((View) v.getParent());
						c.moveToPosition(position);
						String feed_id = c.getString(FacebookFeedsDatabase.FB_FEED_ID_COLUMN);
						// FacebookLikeTask is an inner class of FacebookPage, so it is created
						// through the page instance.
						FacebookLikeTask facebookLikeTask = mFacebookPage.new FacebookLikeTask();
						facebookLikeTask.execute(feed_id);
						// Sends the like request off this thread; its callback runs back on it.
						publishStorylike(feed_id);
						try 
						{
							Thread.sleep(600);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
			};
			
			private OnClickListener mCommentListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					// Offline, this shows no_internet_short; online but with Facebook disabled, it
					// shows fb_general_error rather than offering sign-in.
					if (!MainPage.isNetworkAvailable())
					{
						Toast.makeText(mContext, R.string.no_internet_short, Toast.LENGTH_LONG).show();
					}
					else
					{
						int position = mFacebookPage.mFacebookList.getPositionForView((View) v.getParent());
						c.moveToPosition(position);
						String feed_id = c.getString(FacebookFeedsDatabase.FB_FEED_ID_COLUMN);
						if (MainPage.isFacebookEnabled())
						{
							FacebookPostCommentDialog dialog = new FacebookPostCommentDialog(mContext, feed_id);
							dialog.show();
						}
						else
						{
							Toast.makeText(mContext, R.string.fb_general_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
		    
	        public FacebookFeedsAdapter(FacebookPage facebookPage, Context context, int layout, Cursor c, String[] from, int[] to) 
	        {
	            super(context, layout, c, from, to);
	            this.c = c;
	            mFacebookPage = facebookPage;
	            mInflater = LayoutInflater.from(context);
	            mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
	        }

	        /**
	         * If the cursor cannot reach position, convertView is returned as given, without
	         * binding. Otherwise a row is inflated or recycled, and every field is rebound from
	         * the current cursor row.
	         */
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	        	View v = convertView;

	            if (c.moveToPosition(position)) 
	            {
	                ViewHolder holder;
	                if (v == null) 
	                {
	                	v = mInflater.inflate(R.layout.facebook_photo_list_item, null);
	                    holder = new ViewHolder();
	                    holder.profileImage = (ImageView) v.findViewById(R.id.profileImage);
	                    holder.likesAndComments = (TextView) v.findViewById(R.id.likesAndComments);
	                    holder.facebookMessage = (TextView) v.findViewById(R.id.facebookMessage);
	                    holder.facebookPhoto = (ImageView) v.findViewById(R.id.facebookPhoto);
	                    holder.captionMessage = (TextView) v.findViewById(R.id.captionMessage);
	                    holder.feedDate = (TextView) v.findViewById(R.id.feedDate);
	                    holder.like = (TextView) v.findViewById(R.id.like);
	                    holder.comment = (TextView) v.findViewById(R.id.comment);
	                    v.setTag(holder);
	                }
	                else
	                {
	                	holder = (ViewHolder) v.getTag();
	                }

	                String id = c.getString(FacebookFeedsDatabase.FB_FROM_ID_COLUMN);

	                if (holder.profileImage != null)
	                {
	                	String imgUrl = "http://graph.facebook.com/" + id + "/picture";
	                	holder.profileImage.setTag(imgUrl);
	                	mImageLoader.DisplayImage(imgUrl, holder.profileImage);
	                }
	                
	                String htmlStr = "";
	                String from_name = c.getString(FacebookFeedsDatabase.FB_FROM_NAME_COLUMN);
	                if (from_name != null && from_name.length() > 0)
	                {
	                	// The name is bolded and followed by a non-breaking space. For example,
	                	// name N and message M give "<b>N</b>&nbsp;M".
	                	htmlStr += "<b>" + from_name + "</b>&nbsp;";
	                }
	                String message = c.getString(FacebookFeedsDatabase.FB_FEED_MESSAGE_COLUMN);
	                if (message != null && message.length() > 0)
	                {
	                	htmlStr += message;
	                }
	                // The message and description are appended with no separator, so message Hi
	                // and description There give HiThere. A description holding the literal text
	                // null is skipped, like an empty one.
	                String description = c.getString(FacebookFeedsDatabase.FB_FEED_DESCRIPTION_COLUMN);
	                if (description != null && description.length() > 0 && !description.equals("null"))
	                {
	                	htmlStr += description;
	                }
	                
	                // With no name, message or description, the view is hidden rather than left
	                // showing a recycled row's text.
	                if (htmlStr.length() > 0)
	                {
	                	holder.facebookMessage.setText(Html.fromHtml(htmlStr));
	                	holder.facebookMessage.setVisibility(View.VISIBLE);
	                }
	                else
	                {
	                	holder.facebookMessage.setVisibility(View.GONE);
	                }
	                
	                htmlStr = "";
	                // For example, counts 3 and 5 give "Likes: 3&nbsp;Comments: 5". getInt returns
	                // 0 for a NULL column.
	                htmlStr += "Likes: " + c.getInt(FacebookFeedsDatabase.FB_FEED_LIKE_COUNT_COLUMN);
	                htmlStr += "&nbsp;";
	                htmlStr += "Comments: " + c.getInt(FacebookFeedsDatabase.FB_FEED_COMMENT_COUNT_COLUMN);
	                
	                holder.likesAndComments.setText( Html.fromHtml(htmlStr) );
	                String picture = c.getString(FacebookFeedsDatabase.FB_FEED_PICTURE_COLUMN);
	                // Only null hides the photo, so an empty picture string still takes the
	                // visible branch. The click listener is attached only here, on rows that have
	                // a picture.
	                if (picture != null)
	                {
	                	holder.facebookPhoto.setTag(picture);
	                	holder.facebookPhoto.setVisibility(View.VISIBLE);
	                	mImageLoader.DisplayImage(picture, holder.facebookPhoto);
	                	holder.facebookPhoto.setOnClickListener(mPhotoListener);
	                }
	                else
	                {
	                	holder.facebookPhoto.setVisibility(View.GONE);
	                }
	                
	                String caption = c.getString(FacebookFeedsDatabase.FB_FEED_CAPTION_COLUMN);
	                if (caption != null && caption.length() > 0)
	                {
	                	holder.captionMessage.setVisibility(View.VISIBLE);
	                	// Captions are also parsed as HTML, so tags in the caption text render as
	                	// formatting.
	                	holder.captionMessage.setText( Html.fromHtml(caption) );
	                }
	                else
	                {
	                	holder.captionMessage.setVisibility(View.GONE);
	                }
	                
	                String feedDateStr = c.getString(FacebookFeedsDatabase.FB_FEED_CREATED_TIME_COLUMN);
	                if (feedDateStr != null)
	                {
	                	// DateHelpers.facebookFriendlyDate converts the raw created-time text; a
	                	// null time leaves the view's current text as it is.
	                	holder.feedDate.setText(DateHelpers.facebookFriendlyDate(feedDateStr));
	                }
	                
	                // The shared listeners are reattached on every bind, and each one finds its
	                // row at click time, so no per-row state is stored.
	                holder.like.setOnClickListener(mLikeListener);
	                holder.comment.setOnClickListener(mCommentListener);
	            }
	            return v;
	        }
	}

	/**
	 * Takes a file path and, with Facebook enabled, opens the photo-post dialog for it; otherwise
	 * it shows the same sign-in alert as the status title.
	 */
	public void setFilePath(String filePath) 
	{
		if (MainPage.isFacebookEnabled())
		{
			FacebookPostPhotoDialog dialog = new FacebookPostPhotoDialog(mContext, filePath);
			dialog.show();
		} 
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.fb_compose_error)
			       .setCancelable(false)
			       .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) 
			           { 
			        	   LifeTodayActivity lifeActivity = (LifeTodayActivity) getContext();
			        	   lifeActivity.startFacebookSignin();
			           }
			       })
			       .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Toasts go through runOnUiThread so that background threads can call this, such as
	 * FacebookLikeTask.doInBackground and the SDK listener callbacks. mContext must be an
	 * Activity.
	 */
	private void displayError(final int resid)
	{
		((Activity)mContext).runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText( mContext.getApplicationContext(), resid, Toast.LENGTH_SHORT ).show();		
			}
		});
	}
	
	/**
	 * Posts a like to objectid followed by /likes, with no parameters; for example, 123_456 gives
	 * 123_456/likes. Without an active session, nothing is sent and nothing is shown.
	 */
	private void publishStorylike(String objectid) 
	{	    	
    	Session session = Session.getActiveSession();

    	if (session != null)
	    {
    		  	    	
	    	Request likeRequest  = new Request(
	    	    Session.getActiveSession(), 
	    	    objectid + "/likes",
	    	    null, 
	    	    HttpMethod.POST, 
	    	    new Request.Callback() {
	    	        // An error response goes through displayError with the generic message, while
	    	        // success shows a toast directly.
	    	        public void onCompleted(Response response) {
	    	        	System.out.println("TAG response"+response.toString());
	    	            FacebookRequestError error = response.getError();
	    	            if (error != null) {
	    	            	System.out.println("TAG err= "+error.getErrorMessage());
	    	                displayError(R.string.fb_general_error);    	              
	    	            } 
	    	            else {
	    	            	Toast.makeText(mContext, "Like has been posted to Facebook", Toast.LENGTH_LONG).show();
	    	            }
	    	        }
	    	    });
	    	
	    	// Returns at once; the request runs on a background thread.
	    	Request.executeBatchAsync(likeRequest);	    	
	    }
    }
	
	/**
	 * Receives the result of the AsyncFacebookRunner like request made in FacebookLikeTask; every
	 * failure callback shows the same generic error through displayError.
	 */
	private final class FacebookLikeListener implements AsyncFacebookRunner.RequestListener 
	{
	      public void onComplete(String response, Object state) 
	      {
	    	  try {
		    	  // On success, the listener's thread waits five seconds and then starts the
		    	  // service whose intent action is FacebookDataService's class name.
		    	  Thread.sleep(5000);
		      } catch (InterruptedException e) {
		    	  e.printStackTrace();
		      }
	    	  mContext.startService(new Intent(FacebookDataService.class.getName()));	        
	      }
        
	      public void onIOException(IOException e, Object state) 
	      { 
	    	  displayError(R.string.fb_general_error);
	      }

	      public void onFileNotFoundException(FileNotFoundException e, Object state)
	      {
	    	  displayError(R.string.fb_general_error);
	      }

	      public void onMalformedURLException(MalformedURLException e, 
	              Object state) 
	      {
	    	  displayError(R.string.fb_general_error);
	      }

	      public void onFacebookError(FacebookError e, Object state) 
	      {
	    	  displayError(R.string.fb_general_error);
	      }
	}
	
	/**
	 * Copies the cached session's token and expiry into a Facebook object and posts a like through
	 * AsyncFacebookRunner. doInBackground returns as soon as the request is handed off.
	 */
	private class FacebookLikeTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... arg)
		{		
			String objectId = arg[0];
			Facebook facebook = new Facebook(FacebookOAuthActivity.APP_ID);
	        // openActiveSessionFromCache gives null when no token is cached; a null or unopened
	        // session shows the generic error and sends nothing.
	        Session session = Session.openActiveSessionFromCache(mContext);
	        if (session != null)
	        {
	        	if (session.isOpened())
	        	{
	        		facebook.setAccessToken(session.getAccessToken());
	        		// getTime gives the expiry in milliseconds since the epoch.
	        		facebook.setAccessExpires(session.getExpirationDate().getTime());
	        		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
	  	            Bundle params = new Bundle();
	  	            asyncRunner.request(objectId + "/likes", params, "POST", new FacebookLikeListener(), null);
	        	}
				else 
				{
					displayError(R.string.fb_general_error);
				}		
	        }
	        else 
			{
				displayError(R.string.fb_general_error);
			}	        
	        
	        return null;
	    };
	}	
	
	private class FacebookUpdateReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("com.bralalia.mylifetoday.facebook_feeds_updated"))
			{
				if (mFeedsCursor != null)
				{
					// requery reloads the same cursor in place, and CursorAdapter, which observes
					// it, redraws the list, so the adapter keeps its reference.
					mFeedsCursor.requery();
				}
			}
		}
	}
}
