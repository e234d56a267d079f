package com.bralalia.mylifetoday;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * A started service that downloads all enabled feeds in parallel and rebuilds the news table. When
 * the last download finishes it broadcasts news_updated and then stops itself.
 */
public class NewsFeedService extends Service {
	private Context mContext = null;

	private int mDownloadFeedCount = 0;
	private boolean mNewsCleared = false;
	private String mLastNewsHashString = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		downloadNews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void downloadNews() {
		// After the loop mDownloadFeedCount equals the number of URLs. It then counts down as each
		// task finishes.
		mDownloadFeedCount = 0;

		ArrayList<String> urlList = new ArrayList<String>();
		NewsFeedConfigDatabase feedConfigDatabase = new NewsFeedConfigDatabase(this);
		Cursor c = feedConfigDatabase.getEnabledFeedUrls();

		if (c.moveToFirst()) {
			// Rows are read by stepping the cursor by hand from moveToFirst, getCount() times.
			for (int i = 0; i < c.getCount(); i++) {
				String url = c.getString(0);
				
				// Replace the placeholder edition of the Google News feed with the network country
				if ( (url.contains("news.google.com")) && (url.contains("ned=xx")) ) {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String countryCode = tm.getNetworkCountryIso();
					String replaceStr = "ned=" + countryCode;
					url = url.replace("ned=xx", replaceStr);
				}
				
				urlList.add(url);
				c.moveToNext();
				mDownloadFeedCount++;
			}

			// The cursor and helper are closed before any task starts, since the URLs have already
			// been copied to urlList.
			c.close();
			feedConfigDatabase.close();
			
			for (String url : urlList) {
				DownloadNewsTask task = new DownloadNewsTask();
				task.execute(url);
			}
		} else {
			// Do not have any news feeds enabled. Clear any news from news database
			// and inform the observers
			DBProvider.instance(this).getNewsDatabase().clearNews();

			c.close();
			feedConfigDatabase.close();
			
			Intent intent = new Intent("com.bralalia.mylifetoday.news_updated");
			sendBroadcast(intent);
			
			stopSelf();
		}
	}

	private class DownloadNewsTask extends AsyncTask<String, Void, RssFeed> {
		@Override
		protected RssFeed doInBackground(String... urls) {
			RssFeed feed = null;

			try {
				feed = RssReader.read(new URL(urls[0]));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return feed;
		}

		@Override
        protected void onPostExecute(RssFeed feed) {
			if (feed != null) {
				// The first feed to arrive replaces the old news, and later feeds append to it.
				if (!mNewsCleared) {
					DBProvider.instance(mContext).getNewsDatabase().clearNews();
					mNewsCleared = true;
				}

				ArrayList<RssItem> rssItems = feed.getRssItems();

				boolean isFirst = false;

				for (RssItem rssItem : rssItems) {
					if (isFirst == false) {
						// Each feed that returns items overwrites this value with its first item.
						// The value left by the last such feed is what gets hashed and stored.
						mLastNewsHashString = rssItem.getFeed().getTitle() + rssItem.getTitle() + rssItem.getPubDate();
						isFirst = true;
					}

					String mediaUrl;

					// Prefer the item's own media link. Otherwise look for an image tag in the
					// description.
					if ( (rssItem.getMediaLink() != null) && (rssItem.getMediaLink().length() > 0) ) {
						mediaUrl = rssItem.getMediaLink();
					}
					else {
						mediaUrl = parseMediaLink(rssItem.getDescription());
					}

					DBProvider.instance(mContext).getNewsDatabase().insertNews(rssItem.getFeed().getTitle(), rssItem.getTitle(), "", rssItem.getPubDate(),
							rssItem.getLink(), mediaUrl);
				}
			}

			// The counter is decremented for failed downloads too, so a failing feed still lets
			// the service finish and stop.
			mDownloadFeedCount--;

			if (mDownloadFeedCount == 0) {
				// We have finished downloading all feeds. Send intent to inform the world
				Intent intent = new Intent("com.bralalia.mylifetoday.news_updated");
				sendBroadcast(intent);

				if (mLastNewsHashString != null) {
					ContentStatsDatabase cs = new ContentStatsDatabase(getApplicationContext());
					cs.setNewsLastUpdated(mLastNewsHashString.hashCode());
					cs.close();
				}

				stopSelf();
			}
		}

		private String parseMediaLink(String descr) {
			String imgUrl = "";

			if ((descr != null) && descr.contains("<img ")) {
				String tmpImgUrl = descr.substring(descr.indexOf("<img "));
				int srcStart = tmpImgUrl.indexOf("src=");

				if ((srcStart == -1) || (srcStart + 5 > tmpImgUrl.length())) {
					return "";
				}

				// The +5 skips "src=" plus one opening quote of either kind. The value ends at the
				// next quote of the same kind, or at a double quote if there is none.
				imgUrl = tmpImgUrl.substring(srcStart + 5);
				int end = imgUrl.indexOf(tmpImgUrl.charAt(srcStart + 4));

				if (end == -1) {
					end = imgUrl.indexOf("\"");
				}

				if (end == -1) {
					return "";
				}

				imgUrl = imgUrl.substring(0, end);

				if (imgUrl.startsWith("//")) {
					imgUrl = "http:" + imgUrl;
				}

				int heightStart = tmpImgUrl.indexOf("height=");

				// The +8 skips "height=" and its quote. The search starts at the img tag, not at
				// src.
				if ((heightStart != -1) && (heightStart + 8 <= tmpImgUrl.length())) {
					String height = tmpImgUrl.substring(heightStart + 8); 
					int heightEnd = height.indexOf(tmpImgUrl.charAt(heightStart + 7));

					if (heightEnd == -1) {
						heightEnd = height.indexOf("\"");
					}

					if (heightEnd != -1) {
						String heightStr = height.substring(0, heightEnd);

						// A height of 1 marks a tracking pixel, not a real image
						if (heightStr.equals("1")) {
							imgUrl = "";
						}
					}
				}
			}

			return imgUrl;
		}
	}
}
