/*
 * Holds one channel's title, link, language and description together with the list of its items.
 * Only the title and the item list can be read back.
 */
package com.bralalia.mylifetoday;

import java.util.ArrayList;

/**
 * One parsed RSS channel: its own fields and the items RssHandler added in document order.
 */
public class RssFeed {

	private String title;
	private String link;
	private String language;
	private String description;
	/**
	 * Starts empty and is never replaced; getRssItems returns this same list, so a caller that
	 * changes it changes the feed.
	 */
	private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addRssItem(RssItem rssItem) {
		rssItems.add(rssItem);
	}

	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}
}
