/*
 * Refreshes the locally stored list of Gmail messages once for each time the service is started.
 * On creation it reads the credentials and a day window from default shared preferences. With both
 * credentials present it downloads the Atom feed on a background task; otherwise it empties the
 * mail table and stops. The downloaded XML goes through a SAX handler, the table is cleared and
 * refilled with entries inside the window, a broadcast announces the change and a hash of the
 * first entry is written to ContentStatsDatabase. Every path ends in stopSelf, so each start
 * performs at most one refresh.
 */
package com.bralalia.mylifetoday;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GMailDataService extends Service {
    
    private Context mContext = null;
    private SharedPreferences mPrefs = null;
    private String mUsername = null;
    private String mPassword = null;
    
    private final String GMAIL_FEED_URL = "https://mail.google.com/mail/feed/atom";
    /**
     * Must hold a decimal integer, because handleGmailXml passes it to Integer.parseInt for every
     * entry; the default "2" is used both here and when the preference is absent.
     */
    private String mNumberOfDays = "2";
    /**
     * Set by handleGmailXml from the first feed entry; it stays null when the feed has no entries
     * or parsing fails, and then no stats update is written.
     */
    private String mLastEmailHashString = null;
        
    public void onCreate() {
        super.onCreate();
        
        mContext = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mUsername = mPrefs.getString("gmail_username", null);
        mPassword = mPrefs.getString("gmail_password", null);
        mNumberOfDays = mPrefs.getString("unread_gmails_for_days", "2");
        // Both values must be non-null and non-empty; otherwise the stored mails are removed so no
        // list from earlier credentials remains, and the service stops without touching the
        // network.
        if( mUsername != null && mPassword != null &&
        		mUsername.length() != 0 && mPassword.length() != 0) {
        	startDownload();
        } else {
        	DBProvider.instance(mContext).getMailDatabase().clearMails();
            stopSelf();
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void startDownload() {
        DownloadMailsTask task = new DownloadMailsTask();
        task.execute(GMAIL_FEED_URL);
    }
    
    private class DownloadMailsTask extends AsyncTask<String, Void, String> {
        /**
         * Returns the response body on HTTP 200 and null on any other status or exception, which
         * onPostExecute treats as failure; the URL argument is ignored in favour of
         * GMAIL_FEED_URL.
         */
        protected String doInBackground(String... strings) {
            String resultMailXMLString = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 5000;
                // A connect timeout of 5 s and a read timeout of 10 s bound how long the task can
                // block.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient hc = new DefaultHttpClient(httpParameters);
                HttpGet request = new HttpGet(GMAIL_FEED_URL);
                // BasicScheme.authenticate builds the Authorization header directly, so the
                // credentials go out with the first request instead of after a 401 challenge;
                // false marks it as a server header, not a proxy header.
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(mUsername, mPassword),
                        "UTF-8", false));
                HttpResponse response = hc.execute(request);
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    resultMailXMLString = out.toString();
                } else {
                    stopSelf();
                }
                hc.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
            return resultMailXMLString;
        }
        
        /**
         * Runs on the main thread after the download. A null body means the download failed, and
         * the stored mails are left as they were.
         */
        protected void onPostExecute(String resultMailXMLString) {
            if( resultMailXMLString == null ) {
                stopSelf();
            } else {
                handleGmailXml(resultMailXMLString);
                
                Intent intent = new Intent("com.bralalia.mylifetoday.gmail_updated");
                sendBroadcast(intent);

                if( mLastEmailHashString != null ) {
                    ContentStatsDatabase cs = new ContentStatsDatabase(getApplicationContext());
                    // Only the int hashCode of title + email + issued time is persisted, not the
                    // strings themselves.
                    cs.setGmailLastUpdated(mLastEmailHashString.hashCode());
                    cs.close();
                }
                
                stopSelf();
            }
        }
    }
    
    /**
     * Parsing happens before clearMails, so a malformed feed returns early and leaves the
     * previously stored mails in place.
     */
    private void handleGmailXml(String gmailString) {
        GMailHandler handler = new GMailHandler();
        try {
            Xml.parse(gmailString,handler);
        } catch (Exception e) {
            stopSelf();
            return;
        }        
        DBProvider.instance(mContext).getMailDatabase().clearMails();
        
        List<GMailEntry> mails = handler.getMails(); 
        for(int i = 0; i < mails.size(); i++) {
            GMailEntry entry = mails.get(i);

            // Expects timestamps that end in a literal Z and reads them as UTC.
            DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
            DateTime issued_time = parser.parseDateTime(entry.issued_time);
            DateTime today = new DateTime();
            // Counts whole elapsed days. With the window at 2, an entry issued 2 days and 23 hours
            // ago gives 2 and is kept, while one issued exactly 3 days ago gives 3 and is dropped.
            Days days = Days.daysBetween(issued_time, today);
            if( days.getDays() <= Integer.parseInt(mNumberOfDays) ) {
            	// The feed fields used here include no link or message id, so both columns get
            	// empty strings.
            	DBProvider.instance(mContext).getMailDatabase().insertMail(
                        entry.title, entry.summary, "", entry.author_name,
                        entry.author_email, entry.issued_time, "");
            }

            // Taken from the first entry in document order, even when that entry falls outside the
            // day window.
            if( i == 0 ) {
                mLastEmailHashString = entry.title + entry.author_email + entry.issued_time;
            }
        }
    }
    
    /**
     * Collects feed entries with SAX callbacks. Text builds up in builder, and each closing tag
     * inside an entry copies the trimmed text into the current GMailEntry.
     */
    private class GMailHandler extends DefaultHandler {
        private List<GMailEntry> mails;
        private GMailEntry currentMail;
        private StringBuilder builder;
        
        public List<GMailEntry> getMails() {
            return mails;
        }
        
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            this.mails = new ArrayList<GMailEntry>();
            this.builder = new StringBuilder();
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one text node in several chunks, so text is appended rather than
            // assigned.
            this.builder.append(ch, start, length);
        }
        
        @Override
        public void startElement(String uri, String localName,
                                 String name, Attributes attributes)
            throws SAXException {
            super.startElement(uri, localName, name, attributes);
            
            // Elements before the first entry are skipped, because currentMail stays null until an
            // entry opens.
            if( localName.equalsIgnoreCase("entry") ) {
                this.currentMail = new GMailEntry();
                this.builder.setLength(0);
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String name)
            throws SAXException {
            super.endElement(uri, localName, name);
            if( this.currentMail != null ) {
                if( localName.equalsIgnoreCase("title" ) ) {
                    currentMail.title = builder.toString().trim();
                } else if( localName.equalsIgnoreCase("summary" ) ) {
                    currentMail.summary = builder.toString().trim();
                } else if( localName.equalsIgnoreCase("name" )) {
                    currentMail.author_name = builder.toString().trim();
                } else if( localName.equalsIgnoreCase("email" ) ) {
                    currentMail.author_email = builder.toString().trim();
                } else if( localName.equalsIgnoreCase("issued" ) ) {
                    currentMail.issued_time = builder.toString().trim();
                } else if( localName.equalsIgnoreCase("entry") ) {
                    // The entry is added when its closing tag arrives, so the list keeps feed
                    // order.
                    mails.add(currentMail);
                }
                // Clearing after every closing tag means each field gets only the text since the
                // previous closing tag.
                builder.setLength(0);
            }
        }
    }
    
    /**
     * Plain holder for one entry; a field stays null when the entry lacks that element.
     */
    private class GMailEntry {
        String title;
        String summary;
        String author_name;
        String author_email;
        String issued_time;
    }
}
