/*
 * Plain holder for one item's title, link, publication date, description, content and media link,
 * each kept as the string it was given, plus the feed it belongs to.
 */
package com.bralalia.mylifetoday;

/**
 * One item of an RSS channel, with a link back to the feed it belongs to.
 */
public class RssItem {

	/**
	 * A back reference, so an item and its feed point at each other.
	 */
	private RssFeed feed;
	private String title;
	private String link;
	/**
	 * Kept as the raw text from the document; nothing here parses it.
	 */
	private String pubDate;
	private String description;
	private String content;
	private String mediaLink;

	public RssFeed getFeed() {
		return feed;
	}

	public void setFeed(RssFeed feed) {
		this.feed = feed;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMediaLink() {
		return mediaLink;
	}

	public void setMediaLink(String mediaLink) {
		this.mediaLink = mediaLink;
	}
}
