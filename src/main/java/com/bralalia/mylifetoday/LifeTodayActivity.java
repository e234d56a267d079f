/*
 * Hosts the app's main screen, a ViewPager of content pages (main summary, Facebook, Twitter,
 * mail, news, birthdays, events, LinkedIn) that the user can switch on or off. The pager adapter
 * builds every page once and rebuilds the visible list whenever a content-config broadcast
 * arrives. Refreshes start background services and come from four places: the options menu,
 * preference changes, onStart and a fixed-rate timer. The activity also drives the Facebook,
 * Twitter and LinkedIn sign-in and sign-out flows, saving tokens in the default shared
 * preferences. Fixed page ids are turned into current pager positions through the adapter, because
 * disabled pages are left out of the list.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LifeTodayActivity extends Activity 
{
	/**
	 * Logical page ids, not pager positions; getRelativeIndex maps each id to its current
	 * position, or -1 when that page is disabled.
	 */
	public static final int MAIN_PAGE = 0;
	public static final int FACEBOOK_PAGE = 1;
	public static final int TWITTER_PAGE = 2;
	public static final int MAIL_PAGE = 3;
	public static final int NEWS_PAGE = 4;
	public static final int BIRTHDAY_PAGE = 5;
	public static final int EVENTS_PAGE = 6;
	public static final int LINKEDIN_PAGE = 7;
	
	/**
	 * Request code for the publish-permission round that follows a Facebook login;
	 * onActivityResult uses it to avoid asking again.
	 */
	private static final int REAUTHORIZE_ACTIVITY = 100;
	
	private SharedPreferences mPrefs = null;
	/**
	 * Static so that the static switchPage can reach the pager and adapter; both are assigned in
	 * onCreate before anything calls switchPage.
	 */
	private static ViewPager mViewPager = null;
	private static LifeTodayPagerAdapter mPageAdapter = null;
	private MainPage mMainPage = null;
	private FacebookPage mFacebookPage = null;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", 
			"publish_stream");
	private UiLifecycleHelper uiHelper;
	private TwitterPage mTwitterPage = null;
	private MailPage mMailPage = null;
	private NewsPage mNewsPage = null;
	private BirthdayPage mBirthdayPage = null;
	private EventsPage mEventsPage = null;
	private LinkedInPage mLinkedInPage = null;
	/**
	 * Request code matched in onActivityResult to read the picked image's path from MediaStore.
	 */
	public static int GALLERY_SELECT_RESULT_CODE = 3000;
	private int TWITTER_OAUTH_RESULT_CODE = 1000;
	private	int FACEBOOK_OAUTH_RESULT_CODE =  64206;
	private int LINKEDIN_OAUTH_RESULT_CODE = 4000;
	private ContentConfigHandler mReceiver = null;
	/**
	 * Position in the current visible page list, not a page id; it is updated by swipes,
	 * switchPage and flings.
	 */
	private static int mCurrentPageIndex = 0;
	private SessionTracker mSessionTracker;
	private Session mCurrentSession;
	private PreferenceChangeListener mPreferenceListener = null;
	private AdView mAdView = null;
	private ContentRefresher mContentRefresher = null;
	
	/**
	 * Refreshes every content source on a java.util.Timer background thread, 15 * 60 * 1000 =
	 * 900000 ms after creation and every 900000 ms after that; onDestroy cancels the timer.
	 */
	private class ContentRefresher
	{
		private Timer mTimer = null;
		private int mRefreshDelay = 15 * 60 * 1000;
		
		public ContentRefresher(Context context)
		{
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() 
										{

											@Override
											public void run() {
												getFacebookFeeds();
												getTwitterFeeds();
												startService(new Intent(GMailDataService.class.getName()));
												startService(new Intent(NewsFeedService.class.getName()));
												startService(new Intent(LinkedInDataService.class.getName()));
												mMainPage.updateEventsPreview();
												// TimerTask runs off the UI thread, so the events
												// page refresh is posted back to it.
												runOnUiThread(new Runnable() {
													public void run() {
														mEventsPage.refresh();
													}
												});
											}
							}, mRefreshDelay, mRefreshDelay);
		}
	}
	
	/**
	 * Reacts to single preference keys by refreshing only the source that the key affects; keys
	 * not listed are ignored.
	 */
	private class PreferenceChangeListener implements OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if (key.equals("tweet_count"))
			{
				getTwitterFeeds();
			}
			else if (key.equals("gmail_password") || 
					 key.equals("unread_gmails_for_days"))
			{
				startService(new Intent(GMailDataService.class.getName()));
			}
			else if (key.equals("upcoming_event_days"))
			{
				mMainPage.updateEventsPreview();
				mEventsPage.refresh();
			}
			else if (key.equals("upcoming_bday_days"))
			{
				// Zeroes the friend fetch stamp before fetching, the same reset the refresh menu
				// does for the birthday page.
				Editor editor = mPrefs.edit();
				editor.putLong("friend_fetch_stamp", 0);
				editor.commit();
				getFacebookFeeds();
			}
		}
	}
	
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		public void call(Session session, SessionState state, Exception exception) 
		{
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Compared against HONEYCOMB to choose the Facebook login behaviour.
	 */
	private int apiVersion = Build.VERSION.SDK_INT;
	/**
	 * Set at the end of onCreate so that the onStart which follows creation skips the full
	 * refresh.
	 */
	private boolean isCreated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Custom title must be requested before setContentView; the title layout is then set after
		// it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.main_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lifetoday_title);
		   
		// Facebook lifecycle helper; onSaveInstanceState, onResume, onPause, onDestroy and
		// onActivityResult are forwarded to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPreferenceListener = new PreferenceChangeListener();
		mPrefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
		
		// The pager must be assigned before the adapter is built, because the adapter's addPages
		// calls mViewPager.removeAllViews.
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		// Adapter constructor creates all eight page views and stores them in the activity's page
		// fields, so mMainPage and the others are non-null from here on.
		mPageAdapter = new LifeTodayPagerAdapter(LifeTodayActivity.this);
		mViewPager.setAdapter(mPageAdapter);
		// At most eight pages exist, so a limit of 7 keeps every page attached while the user
		// swipes.
		mViewPager.setOffscreenPageLimit(7);
		mViewPager.setCurrentItem(0);
		// Gesture detector only adds wrap-around flings at the two ends; ordinary paging is left
		// to the ViewPager.
		final GestureDetector gestureDetector = new GestureDetector(new LifeTodayGestureDetector());
		mViewPager.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int idx) 
			{
				// Opening a content page clears its last-viewed stats and sets the main page's
				// marker for that source to 0; the main page has no branch.
				mCurrentPageIndex = idx;
				View currentView = mPageAdapter.findViewForPosition(mCurrentPageIndex);
				if (currentView == mFacebookPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearFacebookLastViewed();
					mMainPage.markFacebookContentStatus(0);
				}
				else if (currentView == mTwitterPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearTwitterLastViewed();
					mMainPage.markTwitterContentStatus(0);
				}
				else if (currentView == mMailPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearGmailLastViewed();
					mMainPage.markGmailContentStatus(0);
				}
				else if (currentView == mNewsPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearNewsLastViewed();
					mMainPage.markNewsContentStatus(0);
				}
				else if (currentView == mBirthdayPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearBdayLastViewed();
					mMainPage.markBdayContentStatus(0);
				}
				else if (currentView == mEventsPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearEventsLastViewed();
					mMainPage.markEventsContentStatus(0);
				}
				else if (currentView == mLinkedInPage)
				{
					DBProvider.instance(getBaseContext()).getContentStatsDatabase().clearLinkedInLastViewed();
					mMainPage.markLinkedInContentStatus(0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		   
		// Rebuilds the page list when another component broadcasts that content settings changed;
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.bralalia.mylifetoday.content_config_updated");
		mReceiver = new ContentConfigHandler();
		registerReceiver(mReceiver, filter);
		
		TextView appLike = (TextView)findViewById(R.id.lifeTodayTitleLike);
		appLike.setOnClickListener(new TextView.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	LikeAppDialog dialog = new LikeAppDialog(LifeTodayActivity.this);
            	dialog.show();
            }
        });
		
		ImageView appTitle = (ImageView)findViewById(R.id.lifeTodayTitleText);
		appTitle.setOnClickListener(new ImageView.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	LikeAppDialog dialog = new LikeAppDialog(LifeTodayActivity.this);
            	dialog.show();
            }
        });
		
		// Banner ad is loaded once with a default request.
		mAdView = (AdView)findViewById(R.id.adView);
		AdRequest request = new AdRequest();
		mAdView.loadAd(request);
		
		isCreated = true;
		
		// Timer is created last because its task uses page fields set by the adapter above.
		mContentRefresher = new ContentRefresher(LifeTodayActivity.this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Facebook is fetched on every start; the other sources are fetched only on starts that do
		// not directly follow onCreate.
		getFacebookFeeds();
		if (!isCreated)
		{
			getTwitterFeeds();
			startService(new Intent(GMailDataService.class.getName()));
			startService(new Intent(NewsFeedService.class.getName()));
			startService(new Intent(LinkedInDataService.class.getName()));
			mMainPage.updateEventsPreview();
			mEventsPage.refresh();
		}
		else isCreated = false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
		// Stops the periodic refresh, then releases the receiver, listener, config database, pages
		// and shared DBProvider.
		mContentRefresher.mTimer.cancel();
		unregisterReceiver(mReceiver);
		mPrefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		mPageAdapter.cleanup();
		if (mMainPage != null) mMainPage.cleanup();
		if (mFacebookPage != null) mFacebookPage.cleanup();
		if (mTwitterPage != null) mTwitterPage.cleanup();
		if (mNewsPage != null) mNewsPage.cleanup();
		if (mBirthdayPage != null) mBirthdayPage.cleanup();
		if (mEventsPage != null) mEventsPage.cleanup();
		if (mMailPage != null) mMailPage.cleanup();
		if (mLinkedInPage != null) mLinkedInPage.cleanup();
		DBProvider.instance(this).cleanup();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		
		menu.findItem(R.id.settings).setVisible(
		getVisibility(R.id.settings));
		menu.findItem(R.id.about).setVisible(
		getVisibility(R.id.about));
		menu.findItem(R.id.help).setVisible(
			getVisibility(R.id.help));
		   
		return true;
	}
	   
	/**
	 * Returns true for every id, so settings, about and help are always visible.
	 */
	private boolean getVisibility(int id) 
	{
		return true;
	}
	   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lifetoday_menu, menu);
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Stores the Twitter token and secret returned in the result extras, then refreshes tweets
		// and shows the Twitter page.
		if (resultCode == RESULT_OK && requestCode == TWITTER_OAUTH_RESULT_CODE)
		{
			String access_token = data.getStringExtra("access_token");
			String access_secret = data.getStringExtra("access_secret");
			Editor editor = mPrefs.edit();
			editor.putString("twitter_access_token", access_token);
			editor.putString("twitter_access_secret", access_secret);
			editor.commit();
			
			getTwitterFeeds();
			switchPage(LifeTodayActivity.TWITTER_PAGE);
		}
		else if (resultCode == RESULT_OK && (requestCode == FACEBOOK_OAUTH_RESULT_CODE || requestCode == REAUTHORIZE_ACTIVITY))
		{
			// Login result is passed to the active session first; only after that can isOpened
			// report the new state.
			Session.getActiveSession().onActivityResult(LifeTodayActivity.this, requestCode, resultCode, data);
			if (mCurrentSession.isOpened())
			{
				Editor editor = mPrefs.edit();
				editor.putString("facebook_access_token", mCurrentSession.getAccessToken());
				// Expiry is stored as epoch milliseconds.
				editor.putLong("facebook_access_expires", mCurrentSession.getExpirationDate().getTime());
				editor.commit();
				Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() 
				{
					@Override
					public void onCompleted(GraphUser user, Response response) 
					{
						// After a first login this asks for publish permissions with
						// REAUTHORIZE_ACTIVITY; when that round returns here, the check stops a
						// repeat request.
						if (requestCode != REAUTHORIZE_ACTIVITY) performPublish(Session.getActiveSession());
					}
				 });
			}
			uiHelper.onActivityResult(requestCode, resultCode, data);
			getFacebookFeeds();
			switchPage(LifeTodayActivity.FACEBOOK_PAGE);
		}
		else if (resultCode == RESULT_CANCELED && requestCode == FACEBOOK_OAUTH_RESULT_CODE)
		{
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
		else if (resultCode == RESULT_OK && requestCode == GALLERY_SELECT_RESULT_CODE)
		{
			Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Looks up the DATA column for the picked content URI and hands the first row's file
            // path to the Facebook page.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            mFacebookPage.setFilePath(filePath);
		}
		else if (resultCode == RESULT_OK && requestCode == LINKEDIN_OAUTH_RESULT_CODE)
		{
			// Same as the Twitter branch, but under LinkedIn keys; the LinkedIn service is started
			// instead of a thread.
			String access_token = data.getStringExtra("access_token");
			String access_secret = data.getStringExtra("access_secret");
			Editor editor = mPrefs.edit();
			editor.putString("linkedin_access_token", access_token);
			editor.putString("linkedin_access_secret", access_secret);
			editor.commit();
			
			startService(new Intent(LinkedInDataService.class.getName()));
			switchPage(LifeTodayActivity.LINKEDIN_PAGE);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
			case (R.id.refresh):
			{
				// With no network the refresh is cancelled and a toast is shown; break skips to
				// return true.
				if (MainPage.isNetworkAvailable() == false)
				{
					Toast.makeText(LifeTodayActivity.this, 
					   					R.string.no_internet,
					   					Toast.LENGTH_LONG).show();
					break;
				}
				View currentView = mPageAdapter.findViewForPosition(mCurrentPageIndex);
				// Refresh scope depends on the visible page: the main page refreshes every source,
				// other pages only their own.
				if (currentView == mMainPage)
				{
					// Clear friends fetch stamp
					Editor editor = mPrefs.edit();
					editor.putLong("friend_fetch_stamp", 0);
					editor.commit();
					
					getFacebookFeeds();
					getTwitterFeeds();
					startService(new Intent(GMailDataService.class.getName()));
					startService(new Intent(NewsFeedService.class.getName()));
					startService(new Intent(LinkedInDataService.class.getName()));
					mMainPage.updateEventsPreview();
					mEventsPage.refresh();
				}
				else if (currentView == mFacebookPage)
				{
					getFacebookFeeds();
				}
				else if (currentView == mTwitterPage)
				{
					getTwitterFeeds();
				}
				else if (currentView == mMailPage)
				{
					startService(new Intent(GMailDataService.class.getName()));
				}
				else if (currentView == mNewsPage)
				{
					startService(new Intent(NewsFeedService.class.getName()));
				}
				else if (currentView == mBirthdayPage)
				{
					// Clear friends fetch stamp
					Editor editor = mPrefs.edit();
					editor.putLong("friend_fetch_stamp", 0);
					editor.commit();
					getFacebookFeeds();
				}
				else if (currentView == mEventsPage)
				{
					mMainPage.updateEventsPreview();
					mEventsPage.refresh();
				}
				else if (currentView == mLinkedInPage)
				{
					startService(new Intent(LinkedInDataService.class.getName()));
				}
				break;
			}
			case (R.id.settings):
			{
				Intent intent = new Intent(this, LifeTodayPreferencesActivity.class);
				startActivity(intent);
				break;
			}
			case (R.id.help):
			{
				HelpDialog help = new HelpDialog(this);
				help.setTitle(R.string.help_contents);
				help.show();
				break;
			}
			case (R.id.about):
			{
				AboutDialog about = new AboutDialog(this);
				about.show();
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
    }
	
	@Override
	public void onBackPressed()
	{
		// Back on any content page returns to the main page; only the main page passes back to the
		// default handling, which leaves the activity.
		View currentView = mPageAdapter.findViewForPosition(mCurrentPageIndex);
		if (currentView == mMainPage)
		{
			super.onBackPressed();
		}
		else
		{
			switchPage(LifeTodayActivity.MAIN_PAGE);
		}
	}
	
	/**
	 * A page id whose page is disabled maps to -1 and is ignored. For example, with Facebook
	 * disabled, TWITTER_PAGE maps to position 1.
	 */
	public static void switchPage(int id)
	{
		int idx = mPageAdapter.getRelativeIndex(id);
		if (idx >= 0)
		{
			mViewPager.setCurrentItem(idx);
			mCurrentPageIndex = idx;
		}
	}
	
    /**
     * Starts the Twitter OAuth activity without a request code; tokens can also come back through
     * onNewIntent.
     */
    public void startTwitterSignin()
    {
    	if (MainPage.isNetworkAvailable() == false)
    	{
    		Toast.makeText(LifeTodayActivity.this, 
    						R.string.no_internet_short, 
    						Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		Intent intent = new Intent(LifeTodayActivity.this, TwitterOAuthActivity.class);
    		startActivity(intent);
    	}
    }
    
    private void onSessionStateChange(Session session, SessionState state, Exception exception) 
    {
    	
    }
    
    public void startFacebookSignin()
    {
    	if (MainPage.isNetworkAvailable() == false)
    	{
    		Toast.makeText(LifeTodayActivity.this, 
    						R.string.no_internet_short, 
    						Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		// Tracker callback does nothing; state changes are handled through onActivityResult.
    		mSessionTracker = new SessionTracker(LifeTodayActivity.this, new Session.StatusCallback() 
												{
														@Override
														public void call(Session session, SessionState state, Exception exception) 
														{
														}
												}, null, false);
    		// Application id is read from the app's manifest metadata for a new session.
    		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
    		mCurrentSession = mSessionTracker.getSession();
    		
    		// If current session is null or closed, create a new session and make it active.
    		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) 
    		{
    			mSessionTracker.setSession(null);
    			Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
    			Session.setActiveSession(session);
    			mCurrentSession = session;
    		}
    		
    		// If current session is not opened, open it now with read permissions.
    		if (!mCurrentSession.isOpened()) 
    		{
    			Session.OpenRequest openRequest = new Session.OpenRequest(LifeTodayActivity.this);
    			if (openRequest != null)
    			{
    				// Login asks only for read permissions; publish permissions are requested
    				// later, in performPublish.
    				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
    				openRequest.setPermissions(Arrays.asList("email", "read_stream"));
    				// Below Honeycomb the single sign-on app is bypassed; otherwise SSO is tried
    				// with a fallback.
    				if (apiVersion < Build.VERSION_CODES.HONEYCOMB) openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    				else openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    				mCurrentSession.openForRead(openRequest);
    			}
    		}
    	}
	}
    
    /**
     * Requests PERMISSIONS on an open session with the REAUTHORIZE_ACTIVITY code; exceptions are
     * printed and swallowed, so a failure here only skips publishing.
     */
    private void performPublish(Session csession)
    {
    	try
    	{
    		if (csession != null && csession.isOpened()) 
    		{
    			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(LifeTodayActivity.this, PERMISSIONS);
    			reauthRequest.setRequestCode(REAUTHORIZE_ACTIVITY);
    			if (apiVersion < Build.VERSION_CODES.HONEYCOMB) reauthRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    			else reauthRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    			csession.requestNewPublishPermissions(reauthRequest);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        uiHelper.onPause();
    }
    
    /**
     * Adds wrap-around paging: a left fling on the last page jumps to the first, and a right fling
     * on the first page jumps to the last.
     */
    class LifeTodayGestureDetector extends SimpleOnGestureListener 
	{
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
      {
    	  boolean hasSwitched = false;
    	  
    	  final DisplayMetrics dm = getResources().getDisplayMetrics();
    	  // Thresholds scale with density. At densityDpi 240: minimum distance 240*120/160 = 180
    	  // px, maximum vertical drift 240*250/160 = 375 px, and velocity 240*200/160 = 300 px/s.
    	  final int REL_SWIPE_MIN_DISTANCE = (int)(dm.densityDpi*120/160f);
    	  final int REL_SWIPE_MAX_OFF_PATH = (int)(dm.densityDpi*250/160f);
    	  final float SWIPE_THRESHOLD_VELOCITY_BASE = dm.densityDpi * 200;
    	  
    	  try 
    	  {
    		  final int REL_SWIPE_THRESHOLD_VELOCITY = (int)(SWIPE_THRESHOLD_VELOCITY_BASE/160f);
    		  if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
    		  {
    			  // Only support horizontal swipes
    			  hasSwitched = false;
    		  }
    		  else if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE  && 
    				  Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY && 
    				  mCurrentPageIndex == mPageAdapter.getCount() - 1)
    		  {
    			  hasSwitched = true;
    			  mViewPager.setCurrentItem(0);
	          }  
    		  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE  && 
    				  Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY && 
    				  mCurrentPageIndex == 0)
    		  {
    			  hasSwitched = true;
    			  mViewPager.setCurrentItem(mPageAdapter.getCount() - 1);
	          }
	      } 
    	  catch (Exception e) 
	      {
	      }
		  // Any exception, such as a null first event, leaves hasSwitched false, so the ViewPager
		  // handles the touch as usual.
		  return hasSwitched;
	  }
    }
    
    /**
     * Owns the page views. mViewsList holds the enabled pages in fixed order, and its indexes are
     * the pager positions.
     */
    private class LifeTodayPagerAdapter extends PagerAdapter 
	{
	  private Context mContext = null;
	  private ArrayList<RelativeLayout> mViewsList;
	  /**
	   * Content-enable flags are read from this database; cleanup closes it.
	   */
	  ContentConfigDatabase mContentDbHelper = null;
	  
	  public LifeTodayPagerAdapter(Context context)
	  {
		  mContext = context;
		  mViewsList = new ArrayList<RelativeLayout>();
		  mContentDbHelper = new ContentConfigDatabase(mContext);
		  mMainPage = new MainPage(mContext);
		  mFacebookPage = new FacebookPage(mContext);
		  mTwitterPage = new TwitterPage(mContext);
		  mMailPage = new MailPage(mContext);
		  mNewsPage = new NewsPage(mContext);
		  mBirthdayPage = new BirthdayPage(mContext);
		  mEventsPage = new EventsPage(mContext);
		  mLinkedInPage = new LinkedInPage(mContext);
		  addPages();
	  }
	  
	  public void cleanup()
	  {
		  mContentDbHelper.close();
	  }
	  
	  private void addPages()
	  {
		  // Main page is always position 0. The others are appended in id order only when enabled,
		  // so positions shift when a page is turned off.
		  mViewsList.clear();
		  mViewPager.removeAllViews();
		  mViewsList.add(mMainPage);
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_FACEBOOK)) 
		  {
			  mViewsList.add(mFacebookPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_TWITTER)) 
		  {
			  mViewsList.add(mTwitterPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_MAIL)) 
		  {
			  mViewsList.add(mMailPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_NEWS)) 
		  {
			  mViewsList.add(mNewsPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_BIRTHDAYS)) 
		  {
			  mViewsList.add(mBirthdayPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_EVENTS)) 
		  {
			  mViewsList.add(mEventsPage);
		  }
		  if (mContentDbHelper.isContentEnabled(ContentConfigDatabase.CONTENT_ID_LINKEDIN)) 
		  {
			  mViewsList.add(mLinkedInPage);
		  }
	  }
	  
	  public int getRelativeIndex(int id)
	  {
		  // Identity search in the current list; a disabled page gives -1 from indexOf, as does an
		  // unknown id.
		  int idx = id == MAIN_PAGE ? mViewsList.indexOf(mMainPage) :
			  		id == FACEBOOK_PAGE ? mViewsList.indexOf(mFacebookPage) :
			  		id == TWITTER_PAGE ? mViewsList.indexOf(mTwitterPage) :
			  		id == MAIL_PAGE ? mViewsList.indexOf(mMailPage) :
			  		id == NEWS_PAGE ? mViewsList.indexOf(mNewsPage) :
			  		id == BIRTHDAY_PAGE ? mViewsList.indexOf(mBirthdayPage) :
			  		id == EVENTS_PAGE ? mViewsList.indexOf(mEventsPage) :
			  		id == LINKEDIN_PAGE ? mViewsList.indexOf(mLinkedInPage) :
			  		-1;
		  return idx;
	  }
	   	  
	  @Override
	  public void destroyItem(View view, int position, Object object) 
	  {
	    ((ViewPager) view).removeView((RelativeLayout) object);
	  }
	  
	  @Override
	  public void finishUpdate(View view) {}
	  
	  @Override
	  public int getCount() 
	  {
	    return mViewsList.size();
	  }
	    
	  @Override
	  public Object instantiateItem(View view, int position) 
	  {
	    View myView = mViewsList.get(position);
	    ((ViewPager) view).addView(myView);
	    return myView;
	  }
	  
	  @Override
	  public boolean isViewFromObject(View view, Object object) 
	  {
	    return view == object;
	  }
	  
	  @Override
	  public void restoreState(Parcelable state, ClassLoader loader) {}
	  
	  @Override
	  public Parcelable saveState()
	  {
	    return null;
	  }
		
	  @Override
	  public void startUpdate(View view) {}
	
	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the ViewPager drop and re-instantiate every page on
		// notifyDataSetChanged, which the config handler relies on after addPages.
		return POSITION_NONE;
	}
	   
	/**
	 * Returns the list entry at pos by scanning for the same object; pos must be a valid index, or
	 * ArrayList.get throws.
	 */
	public View findViewForPosition(int pos)
	{
		View view = null;
		Object object = mViewsList.get(pos);
		if (object != null)
		{
			for (int i = 0; i < getCount(); i++)
			{
				view = mViewsList.get(i);
				if (isViewFromObject(view, object)) break;
				view = null;
			}
		}
		return view;	
	}
  }
    
  private void getFacebookFeeds()
  {
	  // Fetches only when a cached Facebook session can be opened; with no cached login, nothing
	  // happens.
	  Session session = Session.openActiveSessionFromCache(getApplicationContext());
	  if (session != null && session.isOpened())
	  {
	      // Facebook Feed fetcher
	      Thread t = new Thread() 
	    		  	{
	    		  		public void run()
	    		  		{
	    		  			startService(new Intent(FacebookDataService.class.getName()));
	    		  		}
	    		  	};
	      t.start();
	  }
  }
    
  private void getTwitterFeeds()
  {
	// Twitter Feed fetcher
	Thread twitter = new Thread() 
					{
						public void run()
						{
							startService(new Intent(TwitterDataService.class.getName()));
						}
					};
	twitter.start();
  }
  
  public void startTwitterSignout()
  {
	// Sign-out removes the stored token and secret and deletes cached tweets, then broadcasts so
	// that views showing tweets update.
	Editor editor = mPrefs.edit();
	editor.putString("twitter_access_token", null);
	editor.putString("twitter_access_secret", null);
	editor.commit();
	TweetsDatabase db = new TweetsDatabase(this);
	db.clearTweets();
	db.close();
	Intent intent = new Intent("com.bralalia.mylifetoday.tweets_updated");
	sendBroadcast(intent);
  }
  
  public void startFacebookSignout()
  {
	  // Closing the session runs on a background thread; if no session is active, one is created
	  // only to clear cached token information.
	  Thread logoutThread = new Thread() 
						    {
								@Override
								public void run() 
	 							{
									Session session = Session.getActiveSession();
									if (session != null)
									{
										if (!session.isClosed())
					         			{
											session.closeAndClearTokenInformation();
					         			}
									}
									else
									{
										session = new Session(getBaseContext());
										Session.setActiveSession(session);
										session.closeAndClearTokenInformation();
									}
								}
						    };
	 logoutThread.start();

	// Runs without waiting for the logout thread; preferences, cached feeds and friends are
	// cleared, then two broadcasts tell listeners to reload.
	Editor editor = mPrefs.edit();
    editor.putString("facebook_access_token", null);
    editor.putLong("facebook_access_expires", 0);
    editor.putLong("friend_fetch_stamp", 0);
    editor.commit();
	DBProvider.instance(this).getFacebookDatabase().clearFeeds();
	FriendsDatabase fdb = new FriendsDatabase(this);
	fdb.clearFriends();
	fdb.close();
	Intent intent = new Intent("com.bralalia.mylifetoday.facebook_feeds_updated");
	sendBroadcast(intent);
	intent = new Intent("com.bralalia.mylifetoday.friends_updated");
	sendBroadcast(intent);
  }
  
  public void startLinkedInSignin()
  {
	  if (MainPage.isNetworkAvailable() == false)
	  {
		  Toast.makeText(LifeTodayActivity.this, 
    						R.string.no_internet_short, 
    						Toast.LENGTH_LONG).show();
	  }
	  else
	  {
		Intent intent = new Intent(LifeTodayActivity.this, LinkedInOAuthActivity.class);
  		// Unlike Twitter, the LinkedIn OAuth activity is started for a result, which
  		// onActivityResult reads under LINKEDIN_OAUTH_RESULT_CODE.
  		startActivityForResult(intent, LINKEDIN_OAUTH_RESULT_CODE);
	  } 
  }
  
  public void startLinkedInSignout()
  {
	Editor editor = mPrefs.edit();
	editor.putString("linkedin_access_token", null);
	editor.putString("linkedin_access_secret", null);
	editor.commit();
	LinkedInDatabase db = new LinkedInDatabase(this);
	db.clearFeeds();
	db.close();
	Intent intent = new Intent("com.bralalia.mylifetoday.linkedin_feeds_updated");
	sendBroadcast(intent);
  }
  
  private class ContentConfigHandler extends BroadcastReceiver
  {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Rebuilds the page list from the config database, makes the pager reload every page,
			// then returns to the main page at position 0.
			if (intent.getAction().equals("com.bralalia.mylifetoday.content_config_updated"))
			{
				mPageAdapter.addPages();
				mPageAdapter.notifyDataSetChanged();
				mViewPager.setCurrentItem(0);
			}
		}
   }

  @Override
  protected void onNewIntent(Intent intent)
  {
	  super.onNewIntent(intent);
	  
	  if (intent.getExtras() != null)
	  {
	      // A Twitter sign-in returning through a new intent carries the token and secret as
	      // extras; both must be present, or toString throws.
	      if ("twitter".equals(intent.getExtras().get("from")))
	      {
	    	  Editor editor = mPrefs.edit();
	    	  editor.putString("twitter_access_token", intent.getExtras().get("access_token").toString());
	    	  editor.putString("twitter_access_secret", intent.getExtras().get("access_secret").toString());
	    	  editor.commit();
	    	  // Cleared so that the next onStart runs the full refresh, including tweets.
	    	  isCreated = false;
	      }
	  }
  }
}
