/*
 * Shows the friends whose birthdays fall within the next N days and lets the user wish each one on
 * Facebook or by tweet. The adapter's constructor starts a BdayReader thread, which reads every
 * friend from FriendsDatabase and keeps those whose day count lies in 0..N. It sorts them and
 * hands the list to the UI thread, which swaps it into the adapter. A friends_updated broadcast
 * reruns the same load. N comes from the upcoming_bday_days preference through the static
 * mUpcomingDays. The page registers its receiver when it is built, and cleanup() must be called to
 * unregister it.
 */
package com.bralalia.mylifetoday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BirthdayPage extends RelativeLayout {
    /**
     * This is static, so all pages share it, and each constructor and each load overwrites it from
     * the preference. The reader thread parses it with Integer.parseInt, so it must hold a decimal
     * integer.
     */
    public static String mUpcomingDays = "10";
    /**
     * Static so that the click listeners inside the static adapter can map a clicked row back to
     * its list position.
     */
    private static ListView mBdayList = null;
    private SharedPreferences mPrefs = null;
    private BdayListAdapter mBdayAdapter = null;
    private FriendsUpdateReceiver mReceiver = null;
    private Context mContext = null;

    /**
     * One list row. num_days is the day count to the birthday and drives both the range filter and
     * the sort order, while date holds display text only.
     */
    private class Bday {
        String name;
        String uid;
        String date;
        int num_days;
    }

    public BirthdayPage(Context context) {
        super(context);
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "10" when the preference is unset.
        mUpcomingDays = mPrefs.getString("upcoming_bday_days", "10");

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.birthday_page, null);

        addView(view);

        IntentFilter ifilter = new IntentFilter("com.bralalia.mylifetoday.friends_updated");

        mReceiver = new FriendsUpdateReceiver();

        // Each constructed page registers a new receiver, so each page needs a matching cleanup()
        // call.
        context.registerReceiver(mReceiver, ifilter);

        mBdayList = (ListView) findViewById(R.id.birthdayList);
        // The empty view shows until the reader thread delivers rows, and also when no birthday
        // falls in range.
        mBdayList.setEmptyView(findViewById(R.id.birthdayListEmpty));
        ArrayList<Bday> items = new ArrayList<Bday>();
        // The adapter's constructor starts the background load at once, so the list begins empty
        // and fills in later on the UI thread.
        mBdayAdapter = new BdayListAdapter(this, context, items);
        mBdayList.setAdapter(mBdayAdapter);
    }

    /**
     * Call once per page. A second call, or a call for a receiver that is no longer registered,
     * makes unregisterReceiver throw IllegalArgumentException.
     */
    public void cleanup() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Static, so it keeps an explicit page reference, which it needs both for the preferences and
     * to create the inner Bday objects.
     */
    private static class BdayListAdapter extends ArrayAdapter<Bday> {
    	private BirthdayPage mBirthdayPage = null;

        private Context context = null;
        private ArrayList<Bday> items;
        private ImageLoader mImageLoader = null;
        private LayoutInflater mInflater = null;

        static class ViewHolder {
            ImageView profileImage;
            TextView bdayDetailsText;
            TextView wishonfb;
            TextView tweet;
        }

        /**
         * The clicked view's parent is the row, so getPositionForView on it gives the row index in
         * items. The feed dialog is addressed to the friend's uid through the active Facebook
         * session, and with a null completion listener its outcome is ignored.
         */
        private OnClickListener mWishOnFbListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainPage.isNetworkAvailable()) {
                    Toast.makeText(context, R.string.no_internet_short, Toast.LENGTH_LONG).show();
                } else {
                    int position  = mBdayList.getPositionForView((View)v.getParent());
                    Bday item = items.get(position);

                    Bundle params = new Bundle();
                    params.putString("to", item.uid);
                    params.putString("picture", "http://upload.wikimedia.org/wikipedia/commons/7/7a/Happy_Birthday!.png");
                    Session session = Session.getActiveSession();
                    WebDialog feedDialog = (
                            new WebDialog.FeedDialogBuilder(getContext(), session, params))
                            .setOnCompleteListener(null)
                            .build();
                    feedDialog.show();
                }
            }
        };

        /**
         * Greets the friend by the first space-separated token of the name. For example, "Jane
         * Doe" gives "Hi Jane, " followed by the wish message. A name made only of spaces splits
         * to an empty array, and then the message is used alone.
         */
        private OnClickListener mWishAsTweetListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainPage.isNetworkAvailable()) {
                    Toast.makeText(context, R.string.no_internet_short, Toast.LENGTH_LONG).show();
                } else {
                    int position  = mBdayList.getPositionForView((View)v.getParent());
                    Bday item = items.get(position);
                    final ComposeTweetDialog dialog = new ComposeTweetDialog(context);

                    String name_str = "Hi ";
                    String[] name_tokens = item.name.split(" ");
                    if(name_tokens.length > 0) {
                        name_str = name_str + name_tokens[0];
                        dialog.setInitText(name_str + ", " + context.getString(R.string.bday_wish_message));
                    } else {
                        dialog.setInitText(context.getString(R.string.bday_wish_message));
                    }
                    dialog.show();
                }
            }
        };

        public BdayListAdapter(BirthdayPage birthdayPage, Context context, ArrayList<Bday> items) {
            super(context, R.layout.birthday_page_item, items);
            this.mBirthdayPage = birthdayPage;
            this.context = context;
            this.items = items;
            mInflater = LayoutInflater.from(context);
            mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
            populateItems();
        }

        /**
         * Each call starts a new thread. Whichever thread finishes last decides the final list
         * contents.
         */
        public void populateItems() {
            Thread reader = new BdayReader();
            reader.start();
        }

        private class BdayReader extends Thread {
            @Override
            public void run() {
                // Rows are collected in a separate list so that the adapter's backing list is only
                // changed on the UI thread.
                final ArrayList<Bday> tmpItems = new ArrayList<Bday>();
                mUpcomingDays = mBirthdayPage.mPrefs.getString("upcoming_bday_days", "10");

                FriendsDatabase friendsDB = DBProvider.instance(context.getApplicationContext()).getFriendsDatabase();
                Cursor c = friendsDB.getFriends();

                if (c.moveToFirst()) {
                    do {
                        String bday_str = c.getString(FriendsDatabase.FRIEND_BDAY_COLUMN);
                        int num_days = DateHelpers.numDaysToDate(bday_str);

                        // The range check is inclusive at both ends. With N=10, counts of 0
                        // (today) and 10 are kept, while 11 or any negative count is dropped.
                        if(num_days >= 0 && num_days <= Integer.parseInt(mUpcomingDays)) {
                            // Bday is an inner class, so creating one needs the page instance as
                            // its outer object.
                            Bday b = mBirthdayPage.new Bday();
                            b.name = c.getString(FriendsDatabase.FRIEND_NAME_COLUMN);
                            b.date = DateHelpers.bdayFriendlyDate(context, bday_str); /* friendly date */
                            b.uid  = c.getString(FriendsDatabase.FRIEND_UID_COLUMN);
                            b.num_days = num_days;
                            tmpItems.add(b);
                        }
                    } while (c.moveToNext());
                }

                c.close();
                // Sorts ascending by day count so the soonest birthdays come first.
                // Collections.sort is stable, so friends with equal counts keep their cursor
                // order.
                Collections.sort(tmpItems, new Comparator<Bday>() {
                    @Override
                    public int compare(Bday first, Bday second) {
                        return first.num_days == second.num_days ? 0 : first.num_days < second.num_days ? -1 : 1;
                    }
                });

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread needs the adapter's context to be an Activity. The cast
                        // throws ClassCastException if it is not.
                        items.clear();
                        for(int i = 0; i < tmpItems.size(); i++) {
                            items.add(tmpItems.get(i));
                        }
                        // items is the same list passed to the ArrayAdapter superclass, so this
                        // notification makes the ListView redraw from the new contents.
                        notifyDataSetChanged();
                    }
                });
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View v = convertView;

            if (v == null) {
                // A new row caches its child views in a ViewHolder stored as the row's tag.
                // Recycled rows reuse the holder instead of searching the views again.
                v = mInflater.inflate(R.layout.birthday_page_item, null);
                holder = new ViewHolder();
                holder.profileImage = (ImageView) v.findViewById(R.id.profileImage);
                holder.bdayDetailsText = (TextView) v.findViewById(R.id.bdayDetailsText);
                holder.wishonfb = (TextView) v.findViewById(R.id.wishonfb);
                holder.tweet = (TextView) v.findViewById(R.id.tweet);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Bday item = items.get(position);

            // Each child view is null-checked, so the row layout may leave any of them out.
            if (holder.bdayDetailsText != null) {
                String html_str = item.name + "<br>" + item.date;
                holder.bdayDetailsText.setText(Html.fromHtml(html_str));
            }

            /*
             * Set the profile image. We tag each image view with its intended url.
             */
            if(holder.profileImage != null) {
                String image_url  = "http://graph.facebook.com/" + item.uid + "/picture";
                holder.profileImage.setTag(image_url);
                mImageLoader.DisplayImage(image_url, holder.profileImage);
            }

            if(holder.wishonfb != null) {
                // All rows share one listener of each kind. The row is resolved from the clicked
                // view's position at click time, so recycled views need no rebinding.
                holder.wishonfb.setOnClickListener(mWishOnFbListener);
            }

            if(holder.tweet != null) {
                holder.tweet.setOnClickListener(mWishAsTweetListener);
            }

            return v;
        }
    }

    private class FriendsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // onReceive runs on the main thread; populateItems only starts a thread, so the
            // database work stays off it.
            if (action.equals("com.bralalia.mylifetoday.friends_updated")) {
                mBdayAdapter.populateItems();
            }
        }
    }
}
