/*
 * Builds an RssFeed from SAX parse events: title, link, language and description go to the feed
 * until the first item starts, and after that text goes to the current item. Characters collect in
 * one shared buffer that each handled end tag reads, trims and then clears. Call getResult once
 * parsing ends; before startDocument it returns null.
 */
package com.bralalia.mylifetoday;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	
	private RssFeed rssFeed;
	private RssItem rssItem;

	private StringBuilder stringBuilder;
	private boolean isItemEnd = false;
	
	public RssHandler() {
		super();
	}
//=========================================================
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		rssFeed = new RssFeed();
		stringBuilder = new StringBuilder();
	}
	
	public RssFeed getResult() {
		return rssFeed;
	}
//=========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Tags are matched on localName, which SAX fills only when the parser is namespace-aware.
		if (localName.equalsIgnoreCase("item")) {
			if (rssFeed != null) {
				rssItem = new RssItem();
				rssItem.setFeed(rssFeed);
				rssFeed.addRssItem(rssItem);
				stringBuilder.setLength(0);
				isItemEnd = false;
			}
		}
		
		if (localName.equalsIgnoreCase("thumbnail")) {
			if (rssItem != null) {
				// A thumbnail's url attribute becomes the current item's media link; thumbnails
				// before the first item are ignored.
				rssItem.setMediaLink(attributes.getValue("url"));
			}
		}
		
	}
//=========================================================
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		stringBuilder.append(ch, start, length);
	}
//=========================================================
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// rssItem stays null until the first item starts, so this branch only ever sets channel
		// fields.
		if (rssFeed != null && rssItem == null) {
			if (localName.equalsIgnoreCase("title")) {
				rssFeed.setTitle(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("link")) {
				rssFeed.setLink(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("language")) {
				rssFeed.setLanguage(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("description")) {
				rssFeed.setDescription(stringBuilder.toString().trim());
			}
			stringBuilder.setLength(0);
		} else if (rssItem != null && isItemEnd == false) {
			if (localName.equalsIgnoreCase("title")) {
				rssItem.setTitle(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("link")) {
				rssItem.setLink(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("pubDate")) {
				rssItem.setPubDate(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("description")) {
				rssItem.setDescription(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("content")) {
				rssItem.setContent(stringBuilder.toString().trim());
			} else if (localName.equalsIgnoreCase("item")) {
				// Once an item ends, later end tags are skipped until the next item start resets
				// the flag, so tags after the last item do not overwrite it.
				isItemEnd = true;
			}
			stringBuilder.setLength(0);
		}
	}

}
