/*
 * Hands out one shared instance of each database helper. instance() creates the singleton on its
 * first call, each get*Database method builds its helper on first use from the stored Context, and
 * cleanup closes whichever helpers have been built.
 */
package com.bralalia.mylifetoday;

import android.content.Context;

public class DBProvider {

    private static DBProvider mDBProvider = null;
    /**
     * Holds the Context from the first instance() call. Contexts passed on later calls are
     * ignored, and every helper is built from this one.
     */
    private Context mContext = null;
    private FacebookFeedsDatabase mFacebookFeedsDatabase = null;
    private TweetsDatabase mTwitterDatabase = null;
    private GMailDatabase mMailDatabase = null;
    private NewsFeedDatabase mNewsDatabase = null;
    private FriendsDatabase mFriendsDatabase = null;
    private ContentStatsDatabase mContentStatsDatabase = null;
    private LinkedInDatabase mLinkedInDatabase = null;

    private DBProvider(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the class, so threads racing on the first call still get the same object.
     */
    public synchronized static DBProvider instance(Context context) {

        if (mDBProvider == null) {
            mDBProvider = new DBProvider(context);
        }

        return mDBProvider;

    }

    /**
     * Closes only the helpers that were created. The fields still hold the closed helpers
     * afterwards, so a later get*Database call returns the same closed object rather than a new
     * one.
     */
    public void cleanup() {

        if (mFacebookFeedsDatabase != null) {
            mFacebookFeedsDatabase.close();
        }

        if (mTwitterDatabase != null) {
            mTwitterDatabase.close();
        }

        if (mMailDatabase != null) {
            mMailDatabase.close();
        }

        if (mNewsDatabase != null) {
            mNewsDatabase.close();
        }

        if (mFriendsDatabase != null) {
            mFriendsDatabase.close();
        }

        if (mLinkedInDatabase != null) {
            mLinkedInDatabase.close();
        }

        if (mContentStatsDatabase != null) {
            mContentStatsDatabase.close();
        }

    }

    /**
     * Each getter locks this instance, so its helper is constructed at most once even when several
     * threads call it first at the same time.
     */
    public synchronized FacebookFeedsDatabase getFacebookDatabase() {

        if (mFacebookFeedsDatabase == null) {
            mFacebookFeedsDatabase = new FacebookFeedsDatabase(mContext);
        }

        return mFacebookFeedsDatabase;

    }

    public synchronized TweetsDatabase getTwitterDatabase() {

        if (mTwitterDatabase == null) {
            mTwitterDatabase = new TweetsDatabase(mContext);
        }

        return mTwitterDatabase;

    }

    public synchronized GMailDatabase getMailDatabase() {

        if (mMailDatabase == null) {
            mMailDatabase = new GMailDatabase(mContext);
        }

        return mMailDatabase;

    }

    public synchronized NewsFeedDatabase getNewsDatabase() {

        if (mNewsDatabase == null) {
            mNewsDatabase = new NewsFeedDatabase(mContext);
        }

        return mNewsDatabase;

    }

    public synchronized FriendsDatabase getFriendsDatabase() {

        if (mFriendsDatabase == null) {
            mFriendsDatabase = new FriendsDatabase(mContext);
        }

        return mFriendsDatabase;

    }

    public synchronized LinkedInDatabase getLinkedInDatabase() {

        if (mLinkedInDatabase == null) {
            mLinkedInDatabase = new LinkedInDatabase(mContext);
        }

        return mLinkedInDatabase;

    }

    public synchronized ContentStatsDatabase getContentStatsDatabase() {

        if (mContentStatsDatabase == null) {
            mContentStatsDatabase = new ContentStatsDatabase(mContext);
        }

        return mContentStatsDatabase;

    }

}
