/*
 * Opens the URL's stream, parses it with a namespace-aware SAX parser into a fresh RssHandler, and
 * returns the handler's result. Parse and I/O failures reach the caller as exceptions.
 */
package com.bralalia.mylifetoday;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Fetches an RSS document and parses it with RssHandler.
 */
public class RssReader {

	public static RssFeed read(URL url) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// RssHandler matches elements by localName, which only a namespace-aware parser fills in.
		factory.setNamespaceAware(true);
		RssHandler handler = new RssHandler();
		InputStream input = url.openStream();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, handler);
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only have to deal with SAXException and IOException.
			throw new SAXException(e);
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			input.close();
		}
		return handler.getResult();
	}
}
