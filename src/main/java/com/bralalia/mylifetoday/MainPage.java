/*
 * Builds the app's home screen: seven content widgets (Twitter, Facebook, news, birthdays, events,
 * mail, LinkedIn), each with a ViewFlipper that cycles through a short preview of stored items.
 * The constructor inflates the layout, wires click and long-click handlers, registers one
 * broadcast receiver per update action and runs a first refresh. A worker thread fills each
 * preview: it clears the flipper on the UI thread, reads database or calendar rows in the
 * background, then posts the built views back to the UI thread and sets that widget's new-content
 * badge. Update broadcasts restart the matching previewer. cleanup must run to close the config
 * database and unregister all eight receivers.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MainPage extends RelativeLayout {
	
	/**
	 * Cap on cursor rows turned into flipper pages by the tweet, Facebook, news, mail, LinkedIn
	 * and event previewers. With 12 stored tweets, only the first 5 become pages.
	 */
	private final static int PREVIEW_SIZE = 5;
	/**
	 * Milliseconds between flips, so a full five-page preview cycles once every 25 seconds.
	 */
	private static final int FLIP_INTERVAL = 5000;
	/**
	 * Cap on birthday lines joined into the single birthday preview page; unlike PREVIEW_SIZE it
	 * limits lines, not pages.
	 */
	private static final int MAX_LINES = 4;
	/**
	 * The flipper fields are static and are reassigned by each constructor call. The previewer
	 * threads read them when their runnables execute, so they write into whichever views the
	 * latest constructor stored.
	 */
	private static ViewFlipper mTweetPreview =  null;
	private static ViewFlipper mFacebookPreview =  null;
	private static ViewFlipper mNewsPreview =  null;
	private static ViewFlipper mBdayPreview = null;
	private static ViewFlipper mEventsPreview = null;
	private static ViewFlipper mEmailPreview = null;
	private static ViewFlipper mLinkedInPreview = null;
	/**
	 * The context must be a LifeTodayActivity. Listeners and previewer threads cast it to that type
	 * or to Activity.
	 */
	private static Context mContext = null;
	/**
	 * Default shared preferences. The event and birthday previewers read their day windows from
	 * here again on every run, so a changed setting applies on the next refresh.
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * Per-widget enabled flags. The long-click hide actions write them and hideShowWidgets reads
	 * them; cleanup closes this helper.
	 */
	private ContentConfigDatabase mContentDbHelper = null;
	private ContentConfigHandler mContentConfigHandler = null;
	private FacebookDataReceiver mFacebookDataReceiver = null;
	private TweetsUpdateReceiver mTweetsUpdateReceiver = null;
	private NewsUpdateReceiver mNewsUpdateReceiver = null;
	private BdayDataReceiver mBdayDataReceiver = null;
	private GmailUpdateReceiver mGmailUpdateReceiver = null;
	private NewsFeedConfigReceiver mNewsFeedConfigReceiver = null;
	private LinkedInUpdateReceiver mLinkedInUpdateReceiver = null;
	/**
	 * Day windows are kept as the strings stored in preferences and parsed to int only where a
	 * query or filter needs a number.
	 */
	private String mEventsUpcomingDays = "7";
	private String mBdayUpcomingDays = "10";
	/**
	 * Overlay shown over the page at construction; a delayed task dismisses it after ten seconds
	 * if it is still showing.
	 */
	private MainPageOverlay mOverlay = null;
	
	
	/**
	 * The context must be the LifeTodayActivity. Every receiver is registered on it, so it must
	 * stay valid until cleanup unregisters them.
	 */
	public MainPage(Context context) {
		super(context);
		
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEventsUpcomingDays = mPrefs.getString("upcoming_event_days", "7");
		mBdayUpcomingDays = mPrefs.getString("upcoming_bday_days", "10");
		
		mContentConfigHandler = new ContentConfigHandler();
		// All receivers are registered before refreshPages runs below, so an update broadcast sent
		// after a service starts there reaches this page.
		mContext.registerReceiver(mContentConfigHandler, new IntentFilter("com.bralalia.mylifetoday.content_config_updated"));
		
		mFacebookDataReceiver = new FacebookDataReceiver();
		mContext.registerReceiver(mFacebookDataReceiver, new IntentFilter("com.bralalia.mylifetoday.facebook_feeds_updated"));
		
		mTweetsUpdateReceiver = new TweetsUpdateReceiver();
		mContext.registerReceiver(mTweetsUpdateReceiver, new IntentFilter("com.bralalia.mylifetoday.tweets_updated"));
		
		mNewsUpdateReceiver = new NewsUpdateReceiver();
		mContext.registerReceiver(mNewsUpdateReceiver, new IntentFilter("com.bralalia.mylifetoday.news_updated"));
		
		mBdayDataReceiver = new BdayDataReceiver();
		mContext.registerReceiver(mBdayDataReceiver, new IntentFilter("com.bralalia.mylifetoday.friends_updated"));
		
		mGmailUpdateReceiver = new GmailUpdateReceiver();
		mContext.registerReceiver(mGmailUpdateReceiver, new IntentFilter("com.bralalia.mylifetoday.gmail_updated"));		
		
		mNewsFeedConfigReceiver = new NewsFeedConfigReceiver();
		mContext.registerReceiver(mNewsFeedConfigReceiver, new IntentFilter("com.bralalia.mylifetoday.news_feed_config_updated"));		
		
		mLinkedInUpdateReceiver = new LinkedInUpdateReceiver();
		mContext.registerReceiver(mLinkedInUpdateReceiver, new IntentFilter("com.bralalia.mylifetoday.linkedin_feeds_updated"));		
		
		// The helper gets the application context rather than the activity passed in.
		mContentDbHelper = new ContentConfigDatabase(context.getApplicationContext());		
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
		// The layout is inflated with no parent and then added as this view's only child, so every
		// findViewById below searches inside it.
		View view = inflater.inflate(R.layout.main_page, null);				
        this.addView(view);
        
        
        /* Handle clicks on twitter widget */
        RelativeLayout twitterWidget = (RelativeLayout) findViewById(R.id.twitterWidget);       
        // A tap opens the Twitter page only when tokens are stored. Otherwise it starts sign-in,
        // which requires the view's context to be a LifeTodayActivity.
        twitterWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {        		
        		if (MainPage.isTwitterEnabled() == true)
        			LifeTodayActivity.switchPage(LifeTodayActivity.TWITTER_PAGE);
        		else {
        			LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
        			lifeActivity.startTwitterSignin();
        		}
        	}
        });
        
        // A long press offers to hide the widget. Confirming only clears the flag in the config
        // database. The widget itself is hidden later, when hideShowWidgets next runs, for example
        // on a content-config broadcast.
        twitterWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(R.string.hide_twitter);
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_twitter_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_TWITTER);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel only dismisses the dialog and leaves the content flag untouched.
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				// Returning true consumes the long press, so the click listener does not also fire
				// for the same touch.
				return true;
			}			
		});        
        
        /* Handle clicks on facebook widget */
        RelativeLayout facebookWidget = (RelativeLayout) findViewById(R.id.facebookWidget);
        // Here "enabled" means an open Facebook session can be obtained from the SDK cache.
        // Without one, the tap starts Facebook sign-in through the activity.
        facebookWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {        		
        		if (MainPage.isFacebookEnabled() == true)
        			LifeTodayActivity.switchPage(LifeTodayActivity.FACEBOOK_PAGE);
        		else {
        			LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
        			lifeActivity.startFacebookSignin();
        		}
        	}
        });
        
        // Same hide dialog as the Twitter widget, but it disables CONTENT_ID_FACEBOOK.
        facebookWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(MainPage.this.getResources().getString(R.string.hide_facebook));
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_facebook_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_FACEBOOK);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				return true;
			}			
		});
        
        /* Handle clicks on news widget */
        RelativeLayout newsWidget = (RelativeLayout) findViewById(R.id.newsWidget);
        // News needs no account, so a tap always switches to the news page.
        newsWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {				
        		LifeTodayActivity.switchPage(LifeTodayActivity.NEWS_PAGE);
        	}
        });      
        
        // Same hide dialog pattern, disabling CONTENT_ID_NEWS.
        newsWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(MainPage.this.getResources().getString(R.string.hide_news));
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_news_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_NEWS);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				return true;
			}
		});
        
        /* Handle clicks on bdays widget */
        RelativeLayout bdaysWidget = (RelativeLayout) findViewById(R.id.bdaysWidget);
        // Birthdays have no sign-in check; a tap always opens the birthday page.
        bdaysWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {				
        		LifeTodayActivity.switchPage(LifeTodayActivity.BIRTHDAY_PAGE);
        	}
        });        
        
        // Same hide dialog pattern, disabling CONTENT_ID_BIRTHDAYS.
        bdaysWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(MainPage.this.getResources().getString(R.string.hide_birthdays));
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_birthdays_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_BIRTHDAYS);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();				
				return true;
			}
		});
        
        /* Handle clicks on events widget */
        RelativeLayout eventsWidget = (RelativeLayout) findViewById(R.id.eventsWidget);
        // Events are read from the device calendar, so a tap always opens the events page.
        eventsWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {        		
        		LifeTodayActivity.switchPage(LifeTodayActivity.EVENTS_PAGE);
        	}
        });
        
        // Same hide dialog pattern, disabling CONTENT_ID_EVENTS.
        eventsWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(MainPage.this.getResources().getString(R.string.hide_events));
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_events_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_EVENTS);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				return true;
			}
		});
        
        
        /* Handle clicks on email widget */
        RelativeLayout emailWidget = (RelativeLayout) findViewById(R.id.emailWidget);
        // The mail widget switches pages even without stored credentials. In that case its preview
        // shows the configure prompt that clearEmailPreview places.
        emailWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {        				
        		LifeTodayActivity.switchPage(LifeTodayActivity.MAIL_PAGE);
        	}
        });
        
        // Same hide dialog pattern, disabling CONTENT_ID_MAIL.
        emailWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(MainPage.this.getResources().getString(R.string.hide_mails));
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_mails_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_MAIL);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				return true;
			}
		});
        
		/* Handle clicks on linkedIn widget */
        RelativeLayout linkedInWidget = (RelativeLayout) findViewById(R.id.linkedInWidget);
        // LinkedIn follows the Twitter rule: it opens the page when token and secret are stored
        // and starts sign-in otherwise.
        linkedInWidget.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {        		
        		if (MainPage.isLinkedInEnabled() == true)
        			LifeTodayActivity.switchPage(LifeTodayActivity.LINKEDIN_PAGE);
        		else {
        			LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
        			lifeActivity.startLinkedInSignin();
        		}
        	}
        });
        
        // Same hide dialog pattern, disabling CONTENT_ID_LINKEDIN.
        linkedInWidget.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
		    	AlertDialog dialog = new AlertDialog.Builder(MainPage.mContext).create();
		    	dialog.setTitle(R.string.hide_linkedin);
		    	dialog.setMessage(MainPage.this.getResources().getString(R.string.hide_linkedin_msg));
		    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, MainPage.this.getResources().getString(R.string.hide), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainPage.this.mContentDbHelper.disableContentItem(ContentConfigDatabase.CONTENT_ID_LINKEDIN);
					}
				});
						    	
		    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, MainPage.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
						    	
		    	dialog.show();
				return true;
			}
		});        

        // The flippers are looked up only after the layout is added. refreshPages, hideShowWidgets
        // and every previewer dereference them.
        mTweetPreview = (ViewFlipper) findViewById(R.id.tweetPreview);
        mFacebookPreview = (ViewFlipper) findViewById(R.id.facebookPreview);
        mBdayPreview = (ViewFlipper) findViewById(R.id.bdayPreview); 
        mNewsPreview = (ViewFlipper) findViewById(R.id.newsPreview);
        mEventsPreview = (ViewFlipper) findViewById(R.id.eventsPreview);
        mEmailPreview = (ViewFlipper) findViewById(R.id.emailPreview);
        mLinkedInPreview = (ViewFlipper) findViewById(R.id.linkedInPreview);
                
        // refreshPages runs before hideShowWidgets. A signed-out source whose widget is enabled
        // gets its prompt from both calls, so the final preview is the prompt either way.
        refreshPages();
        hideShowWidgets();
        // Connectivity is checked only once, at construction; later refreshes do not repeat the
        // toast.
        if (isNetworkAvailable() == false)
        	Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_LONG).show();
        
        mOverlay = new MainPageOverlay(context);
        mOverlay.show();
        
    	// The Handler binds to the looper of the constructing thread. For a view built by its
    	// activity that is the UI thread, so the dismissal runs there.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    		public void run() {
    			// The null and isShowing checks leave an overlay that has already been dismissed
    			// alone.
    			if (mOverlay != null && mOverlay.isShowing() == true)
    				mOverlay.dismiss();
    		}
    	}, 10000);
        
	}
	
	/**
	 * For each signed-in source, redraws the preview from stored rows right away and starts that
	 * source's data service to fetch fresh items. Signed-out sources get their sign-in or
	 * configure prompt and no service. Birthdays and events are always redrawn without starting
	 * any service; news is always redrawn and always fetched. Each update method starts its own
	 * thread, so the previews fill in asynchronously and in no fixed order.
	 */
	public void refreshPages(){
		if (isTwitterEnabled() == false) {
			clearTwitterPreview();
		} else {
			updateTwitterPreview();
			// Intent(String) sets the action, so the service is reached through an action equal to
			// its class name.
			mContext.startService(new Intent (TwitterDataService.class.getName()));
		}		
		
		if (isFacebookEnabled() == false) {
			clearFacebookPreview();
		} else {
			updateFacebookPreview();		
			mContext.startService(new Intent (FacebookDataService.class.getName()));
		}
		
   		updateBdayPreview();   		
		updateNewsPreview();
		mContext.startService(new Intent (NewsFeedService.class.getName()));
		updateEventsPreview();
		
		if (isGmailEnabled() == false) {
			clearEmailPreview();        	
		} else {
			updateEmailPreview();
			mContext.startService(new Intent (GMailDataService.class.getName()));
		}		
		
		if (isLinkedInEnabled() == false) {
			clearLinkedInPreview();
		} else {
			updateLinkedInPreview();		
			mContext.startService(new Intent (LinkedInDataService.class.getName()));
		}

	}
	
	/*
	 * Work on cleaning up 
	 * resources 
	 */
	
	public void cleanup() {
		// Must run once per constructed page. Unregistering a receiver that is no longer
		// registered throws IllegalArgumentException, so a second call fails at the first
		// unregister.
		mContentDbHelper.close();	
		mContext.unregisterReceiver(mContentConfigHandler);
		mContext.unregisterReceiver(mFacebookDataReceiver);
		mContext.unregisterReceiver(mTweetsUpdateReceiver);
		mContext.unregisterReceiver(mNewsUpdateReceiver);
		mContext.unregisterReceiver(mBdayDataReceiver);
		mContext.unregisterReceiver(mGmailUpdateReceiver);
		mContext.unregisterReceiver(mNewsFeedConfigReceiver);
		mContext.unregisterReceiver(mLinkedInUpdateReceiver);
	}
	
	/**
	 * Returns at once. A new TweetPreviewer thread reads the stored tweets, and the flipper is
	 * filled later on the UI thread.
	 */
	public void updateTwitterPreview() {
		TweetPreviewer thread = new TweetPreviewer();
		thread.start();
	}
	
	/**
	 * Same asynchronous pattern as updateTwitterPreview, using LinkedInPreviewer.
	 */
	public void updateLinkedInPreview() {
		LinkedInPreviewer thread = new LinkedInPreviewer();
		thread.start();
	}	

	/**
	 * Touches a view, so it must run on the UI thread; the previewer calls it from its posted
	 * runnable. The badge shows only when at least one item was shown and last-viewed differs from
	 * last-updated. For example, sz 3 with updated 17 and viewed 12 shows it, while sz 0 hides it
	 * whatever the stored values are.
	 */
	public void markTwitterContentStatus(int sz) {		
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getTwitterLastUpdated();
			int lastViewed = cs.getTwitterLastViewed();
			if (lastViewed != lastUpdated) {
				TextView twitterNewContent = (TextView) findViewById(R.id.twitterNewContentImage);
				twitterNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView twitterNewContent = (TextView) findViewById(R.id.twitterNewContentImage);
				twitterNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView twitterNewContent = (TextView) findViewById(R.id.twitterNewContentImage);
			twitterNewContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same badge rule as markTwitterContentStatus, using the LinkedIn last-updated and last-viewed
	 * values.
	 */
	public void markLinkedInContentStatus(int sz) {		
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getLinkedInLastUpdated();
			int lastViewed = cs.getLinkedInLastViewed();
			if (lastViewed != lastUpdated) {
				TextView linkedInNewContent = (TextView) findViewById(R.id.linkedInNewContentImage);
				linkedInNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView linkedInNewContent = (TextView) findViewById(R.id.linkedInNewContentImage);
				linkedInNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView linkedInNewContent = (TextView) findViewById(R.id.linkedInNewContentImage);
			linkedInNewContent.setVisibility(View.GONE);
		}
	}	

	/**
	 * Leaves a single static sign-in prompt page. Stopping the flipper keeps that lone page from
	 * cycling.
	 */
	public void clearTwitterPreview() {
			mTweetPreview.removeAllViews();
			mTweetPreview.stopFlipping();
			
			MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.TWITTER);
			tv.setText(R.string.signin_twitter);
			mTweetPreview.addView(tv);
	}
	
	/**
	 * LinkedIn counterpart of clearTwitterPreview: a single static sign-in prompt page.
	 */
	public void clearLinkedInPreview() {
			mLinkedInPreview.removeAllViews();
			mLinkedInPreview.stopFlipping();
			
			MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.LINKEDIN);
			tv.setText(R.string.signin_linkedin);
			mLinkedInPreview.addView(tv);
	}	
	
	/**
	 * Starts a NewsFeedPreviewer thread; it redraws only from rows already in the news database.
	 */
	public void updateNewsPreview() {
		NewsFeedPreviewer thread = new NewsFeedPreviewer();
		thread.start();
	}
	
	/**
	 * Same badge rule, using the news last-updated and last-viewed values.
	 */
	public void markNewsContentStatus(int sz) {
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getNewsLastUpdated();
			int lastViewed = cs.getNewsLastViewed();
			if (lastViewed != lastUpdated) {
				TextView newsNewContent = (TextView) findViewById(R.id.newsNewContentImage);
				newsNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView newsNewContent = (TextView) findViewById(R.id.newsNewContentImage);
				newsNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView newsNewContent = (TextView) findViewById(R.id.newsNewContentImage);
			newsNewContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike the Twitter, Facebook, mail and LinkedIn clears, this adds no prompt page, so the
	 * flipper is left empty.
	 */
	public void clearNewsPreview() {
			mNewsPreview.removeAllViews();
			mNewsPreview.stopFlipping();
	}
	
	/**
	 * Starts a FacebookFeedPreviewer thread over the stored feed rows.
	 */
	public void updateFacebookPreview() {
		FacebookFeedPreviewer thread = new FacebookFeedPreviewer();
		thread.start();
	}
	
	/**
	 * Same badge rule, using the Facebook last-updated and last-viewed values.
	 */
	public void markFacebookContentStatus(int sz) {
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getFacebookLastUpdated();
			int lastViewed = cs.getFacebookLastViewed();
			if (lastViewed != lastUpdated) {
				TextView fbNewContent = (TextView) findViewById(R.id.facebookNewContentImage);
				fbNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView fbNewContent = (TextView) findViewById(R.id.facebookNewContentImage);
				fbNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView fbNewContent = (TextView) findViewById(R.id.facebookNewContentImage);
			fbNewContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Facebook counterpart of clearTwitterPreview: a single static sign-in prompt page.
	 */
	public void clearFacebookPreview() {
			mFacebookPreview.removeAllViews();
			mFacebookPreview.stopFlipping();
			MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.FACEBOOK);
			tv.setText(R.string.signin_facebook);
			mFacebookPreview.addView(tv);
	}
	
	/**
	 * Starts a BdayPreviewer thread. That thread also writes the birthday last-updated hash before
	 * posting its view.
	 */
	public void updateBdayPreview() {
		BdayPreviewer thread = new BdayPreviewer();
		thread.start();
	}
	
	/**
	 * Here sz is the count of all birthdays inside the window, not just the lines shown, so five
	 * matches with four lines shown still pass 5.
	 */
	public void markBdayContentStatus(int sz) {
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getBdayLastUpdated();
			int lastViewed = cs.getBdayLastViewed();
			if (lastViewed != lastUpdated) {
				TextView bdayNewContent = (TextView) findViewById(R.id.bdayNewContentImage);
				bdayNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView bdayNewContent = (TextView) findViewById(R.id.bdayNewContentImage);
				bdayNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView bdayNewContent = (TextView) findViewById(R.id.bdayNewContentImage);
			bdayNewContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes the page without stopping flipping; BdayPreviewer adds only one page and never
	 * starts the flipper.
	 */
	public void clearBdayPreview() {
			mBdayPreview.removeAllViews();
	}			
	
	/**
	 * Starts an EventPreviewer thread, which queries the calendar provider directly and stores a
	 * freshness hash.
	 */
	public void updateEventsPreview() {
		EventPreviewer thread = new EventPreviewer();
		thread.start();
	}
	
	/**
	 * Same badge rule, using the events last-updated value that EventPreviewer writes just before
	 * posting.
	 */
	public void markEventsContentStatus(int sz) {
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getEventsLastUpdated();
			int lastViewed = cs.getEventsLastViewed();
			if (lastViewed != lastUpdated) {
				TextView eventsNewContent = (TextView) findViewById(R.id.eventNewContentImage);
				eventsNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView eventsNewContent = (TextView) findViewById(R.id.eventNewContentImage);
				eventsNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView eventsNewContent = (TextView) findViewById(R.id.eventNewContentImage);
			eventsNewContent.setVisibility(View.GONE);
		}
	}
	
	public void clearEventsPreview() {
			mEventsPreview.removeAllViews();
	}
	
	/**
	 * Starts a GmailPreviewer thread over the stored mail rows.
	 */
	public void updateEmailPreview() {
		GmailPreviewer thread = new GmailPreviewer();
		thread.start();
	}
	
	/**
	 * Same badge rule, using the mail last-updated and last-viewed values.
	 */
	public void markGmailContentStatus(int sz) {
		if (sz > 0) {
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			int lastUpdated = cs.getGmailLastUpdated();
			int lastViewed = cs.getGmailLastViewed();
			if (lastViewed != lastUpdated) {
				TextView gmailNewContent = (TextView) findViewById(R.id.gmailNewContentImage);
				gmailNewContent.setVisibility(View.VISIBLE);
			} else {
				TextView gmailNewContent = (TextView) findViewById(R.id.gmailNewContentImage);
				gmailNewContent.setVisibility(View.GONE);
			}
		} else {
			TextView gmailNewContent = (TextView) findViewById(R.id.gmailNewContentImage);
			gmailNewContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Puts up the prompt to configure mail preferences; isGmailEnabled decides when this applies.
	 */
	public void clearEmailPreview() {
			mEmailPreview.removeAllViews();
			mEmailPreview.stopFlipping();
			MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.MAIL);
			tv.setText(R.string.configure_gmail_prefs);
			mEmailPreview.addView(tv);
	}		
	
	/**
	 * This static method uses the static mContext, so it only works after a MainPage has been
	 * constructed. Both keys must be present. An empty stored string still counts as signed in,
	 * unlike isGmailEnabled, which also rejects empty values.
	 */
	public static boolean isTwitterEnabled() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(mContext);
		String twitterToken = prefs.getString("twitter_access_token", null);
		String twitterSecret = prefs.getString("twitter_access_secret", null);
        
        if (twitterToken == null || twitterSecret == null)
        	return false;
        return true;
	}
	
	/**
	 * True only when openActiveSessionFromCache returns a session and that session is opened. A
	 * null result and a closed session both count as signed out.
	 */
	public static boolean isFacebookEnabled() {
        Session session = Session.openActiveSessionFromCache(mContext);
		if (session != null && session.isOpened())
			return true;
		return false;
	}
	
	/**
	 * Needs both a non-empty username and a non-empty password. For example, a stored username
	 * with an empty password returns false.
	 */
	public static boolean isGmailEnabled() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(mContext);
        String username = prefs.getString("gmail_username", null);
        String password = prefs.getString("gmail_password", null);
        
        if (username == null || username.length() <= 0 || password == null || password.length() <= 0)
        	return false;
        return true;
	}

	/**
	 * Same rule as isTwitterEnabled, applied to the LinkedIn token and secret keys.
	 */
	public static boolean isLinkedInEnabled() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(mContext);
		String linkedInToken = prefs.getString("linkedin_access_token", null);
		String linkedInSecret = prefs.getString("linkedin_access_secret", null);
        
        if (linkedInToken == null || linkedInSecret == null)
        	return false;
        return true;
	}	
	
	/**
	 * Applies the enabled flags from the config database. For Twitter, Facebook and LinkedIn,
	 * hiding a widget whose account is still signed in signs it out through the activity and
	 * resets the preview to the prompt. A shown widget with no account gets the prompt. Mail gets
	 * the prompt when shown without credentials and is never signed out. Birthdays, news and
	 * events only toggle visibility.
	 */
	public void hideShowWidgets() {
		/* Hide or show twitter widget */
		RelativeLayout twitterWidget = (RelativeLayout) findViewById(R.id.twitterWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_TWITTER) == true) {
			twitterWidget.setVisibility(VISIBLE);
			if (MainPage.isTwitterEnabled() == false)
				clearTwitterPreview();
		}
		else {
			twitterWidget.setVisibility(GONE);
			if (MainPage.isTwitterEnabled() == true) {
				// The cast requires the view's context to be a LifeTodayActivity; the sign-out
				// itself is carried out by the activity.
				LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
				lifeActivity.startTwitterSignout();
				clearTwitterPreview();
			}
		}
		
		/* Hide or show facebook widget */
        RelativeLayout facebookWidget = (RelativeLayout) findViewById(R.id.facebookWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_FACEBOOK) == true) {
			facebookWidget.setVisibility(VISIBLE);
			if (MainPage.isFacebookEnabled() == false)
				clearFacebookPreview();
		}
		else {
			facebookWidget.setVisibility(GONE);
			if (MainPage.isFacebookEnabled() == true) {
				LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
				lifeActivity.startFacebookSignout();
				clearFacebookPreview();
			}
		}
		
		/* Hide or show birthdays widget */
        RelativeLayout bdaysWidget = (RelativeLayout) findViewById(R.id.bdaysWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_BIRTHDAYS) == true) {
			bdaysWidget.setVisibility(VISIBLE);
		} else
			bdaysWidget.setVisibility(GONE);
		
		/* Hide or show news widget */
        RelativeLayout newsWidget = (RelativeLayout) findViewById(R.id.newsWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_NEWS) == true) {
			newsWidget.setVisibility(VISIBLE);
		} else
			newsWidget.setVisibility(GONE);
		
		/* Hide or show events widget */
        RelativeLayout eventsWidget = (RelativeLayout) findViewById(R.id.eventsWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_EVENTS) == true) {
			eventsWidget.setVisibility(VISIBLE);
		} else
			eventsWidget.setVisibility(GONE);
		
		/* Hide or show email widget */
        RelativeLayout emailWidget = (RelativeLayout) findViewById(R.id.emailWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_MAIL) == true) {
			emailWidget.setVisibility(VISIBLE);
			// Nothing happens to mail credentials when the mail widget is hidden; only its
			// visibility changes.
			if (MainPage.isGmailEnabled() == false)
				clearEmailPreview();
		}
		else
			emailWidget.setVisibility(GONE);
		
		/* Hide or show linkedIn widget */
        RelativeLayout linkedInWidget = (RelativeLayout) findViewById(R.id.linkedInWidget);
		if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_LINKEDIN) == true) {
			linkedInWidget.setVisibility(VISIBLE);
			if (MainPage.isLinkedInEnabled() == false)
				clearLinkedInPreview();
		}
		else {
			linkedInWidget.setVisibility(GONE);
			if (MainPage.isLinkedInEnabled() == true) {
				LifeTodayActivity lifeActivity = (LifeTodayActivity)MainPage.this.getContext();
				lifeActivity.startLinkedInSignout();
				clearLinkedInPreview();
			}
		}
	}
	
	/**
	 * getActiveNetworkInfo returns null when there is no default network. In that case, and when
	 * the network is not both available and connected, the result is false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() == true && netInfo.isConnected() == true)
			return true;
		return false;
	}
	
	/**
	 * Refreshes the LinkedIn flipper in three steps: clear it on the UI thread, read up to
	 * PREVIEW_SIZE feed rows off the UI thread, then post the new pages back. Views are built on
	 * this worker thread but attached only inside runOnUiThread.
	 */
	private class LinkedInPreviewer extends Thread {
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mLinkedInPreview.removeAllViews();
					mLinkedInPreview.stopFlipping();
				}
			});
					
			Cursor c = DBProvider.instance(mContext).getLinkedInDatabase().getFeeds();
			final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
			
			if (c.moveToFirst() == true) {
				// Takes at most PREVIEW_SIZE rows and stops early when the cursor runs out. With 2
				// rows, the list ends with 2 views.
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String htmlStr = "";
					
					// Prefixes the screen name, joined by a non-breaking space, only when it is
					// non-empty. The feed text is parsed as HTML.
					if (c.getString(LinkedInDatabase.SCREEN_NAME_COLUMN).length() > 0) {
						htmlStr += c.getString(LinkedInDatabase.SCREEN_NAME_COLUMN) + "&nbsp;" + c.getString(LinkedInDatabase.FEED_TEXT_COLUMN);
					} else {
						htmlStr += c.getString(LinkedInDatabase.FEED_TEXT_COLUMN);
					}
					
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.LINKEDIN);
					tv.setText(Html.fromHtml(htmlStr));
					tvList.add(tv);				
					if (c.moveToNext() == false) break;
				}
			}
			
			c.close();

			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					// No placeholder is added for an empty list, so the flipper stays empty and
					// the badge is hidden because the size is 0.
					for (int i = 0; i < tvList.size(); ++i) {
						mLinkedInPreview.addView(tvList.get(i));
					}
					
					mLinkedInPreview.setFlipInterval(FLIP_INTERVAL);			
					mLinkedInPreview.startFlipping();	
					MainPage.this.markLinkedInContentStatus(tvList.size());
				}
			});
		}
	}	
	
	/**
	 * Same three-step refresh as LinkedInPreviewer, reading stored mails, but it shows a
	 * placeholder page when no mails are stored.
	 */
	private class GmailPreviewer extends Thread {
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mEmailPreview.removeAllViews();
					mEmailPreview.stopFlipping();
				}
			});
					
			Cursor c = DBProvider.instance(mContext).getMailDatabase().getMails();
			final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
			
			if (c.moveToFirst() == true) {
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String htmlStr = "";
					// Each page is the author in bold, a non-breaking space, then the title, all
					// parsed as HTML.
					htmlStr += "<b>" + c.getString(GMailDatabase.GMAIL_AUTHOR_NAME) + "</b>&nbsp;";
					htmlStr += c.getString(GMailDatabase.GMAIL_TITLE_COLUMN);
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.MAIL);
					tv.setText(Html.fromHtml(htmlStr));
					tvList.add(tv);				
					if (c.moveToNext() == false) break;
				}
			}
			
			c.close();

			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					// With no rows, a single "no unread mails" page is added and flipping is not
					// started.
					if (tvList.size() == 0) {
						String no_mails = mContext.getResources().getString(R.string.no_unread_mails);
						MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.MAIL);
						tv.setText(no_mails);
						mEmailPreview.addView(tv);
						
					} else {					
						for (int i = 0; i < tvList.size(); ++i) {
							mEmailPreview.addView(tvList.get(i));
						}
						
						mEmailPreview.setFlipInterval(FLIP_INTERVAL);			
						mEmailPreview.startFlipping();	
					}
					MainPage.this.markGmailContentStatus(tvList.size());
				}
			});
		}
	}	
	
	/**
	 * Same three-step refresh, but the rows come from the device calendar's instances over the
	 * next mEventsUpcomingDays days. It also stores a freshness hash of the soonest event before
	 * posting.
	 */
	private class EventPreviewer extends Thread {
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mEventsPreview.removeAllViews();
					mEventsPreview.stopFlipping();			
				}
			});
			
			String calendarUri;
			// The calendar provider authority depends on the platform level; the instances path is
			// then appended to whichever base is chosen.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) { 
				calendarUri = "content://com.android.calendar";
			} else {
				calendarUri = "content://calendar";
			}
			final ContentResolver contentResolver = mContext.getContentResolver();
			// Read again on every run so that a changed window takes effect without rebuilding the
			// page.
			mEventsUpcomingDays = mPrefs.getString("upcoming_event_days", "7");
			
		    // The instances/when URI takes the range start and end in epoch milliseconds as two
		    // trailing path segments, which the two appendId calls supply.
		    String uriStr = calendarUri + "/instances/when";
		    Uri.Builder builder = Uri.parse(uriStr).buildUpon();
		    long now = (new Date()).getTime();
		    ContentUris.appendId(builder, now);
		    // With the default "7", the window ends 604,800,000 ms after now. Integer.parseInt
		    // throws NumberFormatException if the stored preference is not a whole number.
		    ContentUris.appendId(builder, now + DateUtils.DAY_IN_MILLIS * Integer.parseInt(mEventsUpcomingDays));
		    // Rows come back sorted by ascending begin time, so row 0 is the soonest event. The
		    // EventsPage column constants are read as positions in this projection and must line
		    // up with it.
		    final Cursor c = contentResolver.query(builder.build(), new String[] { "_id", "calendar_id", "title", "eventLocation", "description", "begin", "end" }, null, null, "begin asc");
			
		    String hashStr = "";
		    final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
		    
			if (c.moveToFirst() == true) {
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String htmlStr = "";
					// The start value is formatted twice: once here as a friendly date, and once
					// below as a time if it is non-null.
					htmlStr += DateHelpers.eventFriendlyDate(mContext, c.getString(EventsPage.EVENT_START_DATE));
					htmlStr += "&nbsp;";
					
					final String startDate = c.getString(EventsPage.EVENT_START_DATE);
					final String endDate = c.getString(EventsPage.EVENT_END_DATE);
					// Null checks decide the time range. With both times present the text is
					// "start - end". With only a start, it ends in " - ". With only an end, just
					// the end time appears.
					if (startDate != null) {
						htmlStr += DateHelpers.eventFriendlyTime(mContext, startDate) + " - ";
					}
					if (endDate != null) {
						htmlStr += DateHelpers.eventFriendlyTime(mContext, endDate);
					}
					
					htmlStr += "<br>";
					htmlStr += c.getString(EventsPage.EVENT_TITLE);
					htmlStr += "<br>";
					final String location = c.getString(EventsPage.EVENT_LOCATION);
					// A null location is skipped, so the page then ends with the trailing line
					// break.
					if (location != null)
						htmlStr += location;
					
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.EVENT);
					tv.setText(Html.fromHtml(htmlStr));
					tvList.add(tv);
					/* Calculate hash of first event for determining freshness
					 * of data */
					if (i == 0) {
						// Only the soonest event feeds the freshness hash, so a change to a later
						// event leaves last-updated unchanged. With no rows, hashStr stays empty.
						hashStr += startDate + endDate + location;
					}
					if (c.moveToNext() == false) break;					
				}
			}
			c.close();

			// The freshness value is written from this worker thread before the UI post, so
			// markEventsContentStatus compares last-viewed against the value just stored.
			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			cs.setEventsLastUpdated(hashStr.hashCode());
			
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					// With no events in the window, a single placeholder page is added and
					// flipping is not started.
					if (tvList.size() == 0) {
						String no_news = mContext.getResources().getString(R.string.no_upcoming_events);
						MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.EVENT);
						tv.setText(no_news);
						mEventsPreview.addView(tv);
						
					} else {
						for (int i = 0; i < tvList.size(); ++i) {
							mEventsPreview.addView(tvList.get(i));
						}
						
						mEventsPreview.setFlipInterval(FLIP_INTERVAL);			
						mEventsPreview.startFlipping();
					}			
					MainPage.this.markEventsContentStatus(tvList.size());
				}
			});
		}
	}
	
	/**
	 * Unlike the other previewers, this one scans every friend row and keeps those whose birthday
	 * falls within the window. It sorts them by days remaining and renders up to MAX_LINES into
	 * one page. The flipper is not cleared beforehand and never flips.
	 */
	private class BdayPreviewer extends Thread {
		/**
		 * Row data kept only for sorting and rendering: days until the birthday, the name, and a
		 * display date.
		 */
		private class Bday {
			int num_days;
			String name;
			String date;
		}
		
		public void run() {
			// Read again on every run; it is parsed once per friend row in the filter below.
			mBdayUpcomingDays = mPrefs.getString("upcoming_bday_days", "10");
			Cursor c = DBProvider.instance(mContext).getFriendsDatabase().getFriends();
			ArrayList<Bday> items = new ArrayList<Bday>();
		
			if (c.moveToFirst() == true) {
				do {
					String bdayStr = c.getString(FriendsDatabase.FRIEND_BDAY_COLUMN);					
					// numDaysToDate gives the days until the birthday. Negative values and values
					// beyond the window are skipped. With the default "10", a birthday 10 days
					// away is kept and one 11 days away is not.
					int num_days = DateHelpers.numDaysToDate(bdayStr);
					if (num_days < 0 || num_days > Integer.parseInt(mBdayUpcomingDays))
						continue;
					Bday b = new Bday();
					b.name = c.getString(FriendsDatabase.FRIEND_NAME_COLUMN);
					b.date = DateHelpers.bdayFriendlyDate(mContext, bdayStr);
					b.num_days = num_days;
					items.add(b);
				} while (c.moveToNext() == true);
			}
			
			c.close();
			
			// Sort by number of days
		    Collections.sort(items, new Comparator<Bday>() {
		        @Override
		        public int compare(Bday o1, Bday o2) {
		          return o1.num_days == o2.num_days ? 
		        		0 : o1.num_days < o2.num_days ?
		        		-1 : 1;
		        }
		    });			
			
			String previewStr = "";
			
			// Joins lines with a line break after every line except the last. With 6 matches and
			// MAX_LINES 4, that gives four lines and three breaks.
			for (int i = 0; i < Math.min(items.size(), MAX_LINES); i++) {
				Bday item = items.get(i);
				previewStr += item.name + " (" + item.date + ")";				
				if (i < Math.min(items.size(), MAX_LINES)-1)
					previewStr += "<br>";				
			}
			
			// With no matches, the placeholder text becomes the preview and is what gets hashed
			// below.
			if (previewStr.length() == 0)
				previewStr = mContext.getResources().getString(R.string.no_upcoming_bdays);

			ContentStatsDatabase cs = DBProvider.instance(mContext).getContentStatsDatabase();
			// The hash covers only the rendered text, so a change to a birthday beyond the first
			// four lines does not change last-updated.
			cs.setBdayLastUpdated(previewStr.hashCode());
			
			final String htmlStr = previewStr;
			// Counts every match, not just the rendered lines, and is passed to
			// markBdayContentStatus.
			final int itemsCount = items.size();
			
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.BIRTHDAY);
					tv.setText(Html.fromHtml(htmlStr));
					// Removal and add happen in the same UI runnable, so the old page is replaced
					// in one step.
					mBdayPreview.removeAllViews();
					mBdayPreview.addView(tv);
					MainPage.this.markBdayContentStatus(itemsCount);
				}
			});
		}
	}
	
	/**
	 * Same three-step refresh as LinkedInPreviewer, over stored news rows, with a placeholder page
	 * when none are stored.
	 */
	private class NewsFeedPreviewer extends Thread {
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mNewsPreview.removeAllViews();
					mNewsPreview.stopFlipping();				
				}
			});
					
			Cursor c = DBProvider.instance(mContext).getNewsDatabase().getNews();
			final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
			
			if (c.moveToFirst() == true) {
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String previewStr = "";
					// Each page is the source in bold, a non-breaking space, then the title,
					// parsed as HTML.
					previewStr += "<b>" + c.getString(NewsFeedDatabase.NEWS_SOURCE_COLUMN) + "</b>&nbsp;";
					previewStr += c.getString(NewsFeedDatabase.NEWS_TITLE_COLUMN);
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.NEWS);
					tv.setText(Html.fromHtml(previewStr));
					tvList.add(tv);				
					if (c.moveToNext() == false) break;
				}
			}
			
			c.close();

			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					// With no stored news, a single "no news" page is added and flipping is not
					// started.
					if (tvList.size() == 0) {
						String no_news = mContext.getResources().getString(R.string.no_news);
						MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.NEWS);
						tv.setText(no_news);
						mNewsPreview.addView(tv);
						
					} else {
						for (int i = 0; i < tvList.size(); ++i) {
							mNewsPreview.addView(tvList.get(i));
						}
						
						mNewsPreview.setFlipInterval(FLIP_INTERVAL);			
						mNewsPreview.startFlipping();	
					}
					MainPage.this.markNewsContentStatus(tvList.size());
				}
			});
		}
	}	
	
	/**
	 * Same three-step refresh over stored tweets. As with LinkedIn, an empty result leaves the
	 * flipper empty with no placeholder.
	 */
	private class TweetPreviewer extends Thread {		
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mTweetPreview.removeAllViews();
					mTweetPreview.stopFlipping();				
				}
			});
					
			Cursor c = DBProvider.instance(mContext).getTwitterDatabase().getTweets();
			final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
			
			if (c.moveToFirst() == true) {
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String htmlStr = "";
					
					// Screen name in bold, a non-breaking space, then the tweet text, all parsed
					// as HTML.
					htmlStr += "<b>" + c.getString(TweetsDatabase.TWEET_SCREEN_NAME_COLUMN) + "</b>&nbsp;";
					htmlStr += c.getString(TweetsDatabase.TWEET_TEXT_COLUMN);
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.TWITTER);
					tv.setText(Html.fromHtml(htmlStr));
					tvList.add(tv);				
					if (c.moveToNext() == false) break;
				}
			}
			
			c.close();

			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < tvList.size(); ++i) {
						mTweetPreview.addView(tvList.get(i));
					}
					
					mTweetPreview.setFlipInterval(FLIP_INTERVAL);			
					mTweetPreview.startFlipping();	
					
					MainPage.this.markTwitterContentStatus(tvList.size());
				}
			});
		}
	}
	
	/**
	 * Same three-step refresh over stored Facebook feed rows, with no placeholder when empty.
	 */
	private class FacebookFeedPreviewer extends Thread {
		public void run() {
			
			((Activity)mContext).runOnUiThread(new Runnable () {
				public void run () {
					mFacebookPreview.removeAllViews();
					mFacebookPreview.stopFlipping();				
				}
			});
					
			Cursor c = DBProvider.instance(mContext).getFacebookDatabase().getFeeds();
			final ArrayList<MainPageTextView> tvList = new ArrayList<MainPageTextView>();
			
			if (c.moveToFirst() == true) {
				for (int i = 0; i < PREVIEW_SIZE; i++) {
					String htmlStr = "";
					
					// Each field is appended only when non-null and non-empty. Message,
					// description and caption are concatenated with no separator between them.
					String from_name = c.getString(FacebookFeedsDatabase.FB_FROM_NAME_COLUMN);
					if (from_name != null && from_name.length() > 0)
						htmlStr += "<b>" + from_name + "</b>&nbsp;";
					String message = c.getString(FacebookFeedsDatabase.FB_FEED_MESSAGE_COLUMN);
					if (message != null && message.length() > 0)
						htmlStr += message;
					String description = c.getString(FacebookFeedsDatabase.FB_FEED_DESCRIPTION_COLUMN);
					// Also skips a description stored as the literal text "null".
					if (description != null && description.length() > 0 && !description.equals("null"))
						htmlStr += description;
					String caption = c.getString(FacebookFeedsDatabase.FB_FEED_CAPTION_COLUMN);
					if (caption != null && caption.length() > 0)
						htmlStr += caption;
						
					MainPageTextView tv = new MainPageTextView(mContext, MainPageTextView.FACEBOOK);
					tv.setText(Html.fromHtml(htmlStr));
					tvList.add(tv);				
					if (c.moveToNext() == false) break;
				}
			}
			
			c.close();

			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < tvList.size(); ++i) {
						mFacebookPreview.addView(tvList.get(i));
					}
					
					mFacebookPreview.setFlipInterval(FLIP_INTERVAL);			
					mFacebookPreview.startFlipping();	

					MainPage.this.markFacebookContentStatus(tvList.size());
				}
			});
		}
	}
	
	/**
	 * Each receiver re-checks the action even though its filter admits only that action. On a
	 * match it starts a new previewer thread for its source.
	 */
	private class LinkedInUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.linkedin_feeds_updated") == true) {
				MainPage.this.updateLinkedInPreview();
			}
		}
	}
	
	/**
	 * Unlike the other receivers, this one starts the news service instead of redrawing; the news
	 * preview is redrawn only through NewsUpdateReceiver.
	 */
	private class NewsFeedConfigReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.news_feed_config_updated") == true) {
				mContext.startService(new Intent (NewsFeedService.class.getName()));
			}
		}
	}
	
	/**
	 * Restarts GmailPreviewer, which redraws from the stored mail rows.
	 */
	private class GmailUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.gmail_updated") == true) {
				MainPage.this.updateEmailPreview();
			}
		}
	}
	
	/**
	 * Restarts NewsFeedPreviewer, which redraws from the stored news rows.
	 */
	private class NewsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.news_updated") == true) {
				MainPage.this.updateNewsPreview();
			}
		}
	}
	
	/**
	 * Restarts TweetPreviewer, which redraws from the stored tweets.
	 */
	private class TweetsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.tweets_updated") == true) {
				MainPage.this.updateTwitterPreview();
			}
		}
	}
	
	/**
	 * Restarts BdayPreviewer, which rescans all friends against the current day window.
	 */
	private class BdayDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.friends_updated") == true) {
				MainPage.this.updateBdayPreview();
			}
		}
	}
	
	/**
	 * Restarts FacebookFeedPreviewer, which redraws from the stored feed rows.
	 */
	private class FacebookDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.facebook_feeds_updated") == true) {
				MainPage.this.updateFacebookPreview();
			}
		}
	}

	/**
	 * Re-applies widget visibility. Because hideShowWidgets signs out hidden accounts, this
	 * broadcast can trigger a Twitter, Facebook or LinkedIn sign-out.
	 */
	private class ContentConfigHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bralalia.mylifetoday.content_config_updated") == true) {
				MainPage.this.hideShowWidgets();
			}
		}
	}	
}
